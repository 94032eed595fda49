function unreadable(v)
  return v +
end
