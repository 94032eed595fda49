function doubled(v)
  return v * 2
end
