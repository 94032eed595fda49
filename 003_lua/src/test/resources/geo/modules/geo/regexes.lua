function regexes(text)
  local whole = regex.matches(text, "[a-z0-9,]+")
  local anywhere = regex.matches(text, "[0-9]", false)
  local swapped = regex.replacesWith(text, "([a-z])([0-9])", "$2$1")
  local parts = regex.splitWith(text, ",")
  local groups = regex.groupsWith(parts[1], "([a-z]+)([0-9]+)")
  local kept = regex.replacesWith("$2b", "(.2)(b)", "$1")
  return { tostring(whole), tostring(anywhere), swapped, parts[2], groups[2], groups[3], kept }
end
