-- A game's main.lua: requires the plug-in and runs each of its jobs once, each step started from
-- the listener of the one before, printing every event that comes back.
local googleSignIn = require "plugin.googleSignIn"

local function printEvent(step, event)
    local keys = {}
    for key in pairs(event) do
        keys[#keys + 1] = key
    end
    table.sort(keys)
    print("[" .. step .. "]")
    for _, key in ipairs(keys) do
        local value = event[key]
        if type(value) == "table" then
            value = "{" .. table.concat(value, ", ") .. "}"
        end
        print("  " .. key .. " = " .. tostring(value))
    end
end

-- The steps in order; each gets a listener that prints its event and starts the next step.
local steps = {}
local function nextStep(index)
    local step = steps[index]
    if step then
        step[2](function(event)
            printEvent(step[1], event)
            nextStep(index + 1)
        end)
    end
end

steps = {
    {"getCurrentUser before sign-in", function(listener) googleSignIn.getCurrentUser(listener) end},
    {"signIn", function(listener) googleSignIn.signIn(listener) end},
    {"getCurrentUser", function(listener) googleSignIn.getCurrentUser(listener) end},
    {"silentSignIn", function(listener) googleSignIn.silentSignIn(listener) end},
    {"requestScope", function(listener) googleSignIn.requestScope(listener) end},
    {"signOut", function(listener)
        googleSignIn.getFreshToken()
        googleSignIn.signOut(listener)
    end},
    {"disconnect when nobody is signed in", function(listener) googleSignIn.disconnect(listener) end},
}

googleSignIn.init({android = {clientId = "example-client.apps.googleusercontent.com"}})
nextStep(1)
