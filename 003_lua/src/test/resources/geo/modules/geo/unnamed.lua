function unnamed(t)
  return tostring(t.name == nil)
end
