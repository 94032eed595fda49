-- Implements mpt::parseXml: the root element of the XML text given as source.
local xmlparser = require("xmlparser")

function parseXml(source)
  return xmlparser.parse(source)
end
