function entire(text)
  local kept = regex.matches(text, "[0-9]")
  return { tostring(kept), tostring(regex.matches(text, "[0-9]")) }
end
