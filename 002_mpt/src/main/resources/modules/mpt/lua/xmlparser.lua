-- A small XML parser: elements, attributes and text (no DTD, no namespaces).
local xmlparser = {}

local entities = { lt = "<", gt = ">", amp = "&", quot = "\"", apos = "'" }

local function decode(text)
  return (text:gsub("&(%a+);", function(name) return entities[name] or ("&" .. name .. ";") end))
end

local function attributes(text)
  local result = {}
  for name, _, value in text:gmatch("([%w_:%-%.]+)%s*=%s*([\"'])(.-)%2") do
    result[name] = decode(value)
  end
  return result
end

-- Returns the root element as a table { tag, attributes, text, children }.
function xmlparser.parse(source)
  local root = { tag = "", attributes = {}, text = "", children = {} }
  local stack = { root }
  local position = 1
  while true do
    local start, finish, closing, tag, attributeText, empty = source:find("<(/?)([%w_:%-%.]+)(.-)(/?)>", position)
    if not start then break end
    local current = stack[#stack]
    local text = source:sub(position, start - 1)
    if text:find("%S") then current.text = current.text .. decode(text:match("^%s*(.-)%s*$")) end
    if closing == "/" then
      if #stack == 1 or current.tag ~= tag then error("Unexpected closing tag '" .. tag .. "'") end
      table.remove(stack)
    else
      local element = { tag = tag, attributes = attributes(attributeText), text = "", children = {} }
      table.insert(current.children, element)
      if empty ~= "/" then table.insert(stack, element) end
    end
    position = finish + 1
  end
  if #stack > 1 then error("Unclosed tag '" .. stack[#stack].tag .. "'") end
  if #root.children ~= 1 then error("Expecting one root element") end
  return root.children[1]
end

return xmlparser
