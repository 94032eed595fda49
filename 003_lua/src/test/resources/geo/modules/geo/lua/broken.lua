function broken(v)
  local t = nil
  return t.x + v
end
