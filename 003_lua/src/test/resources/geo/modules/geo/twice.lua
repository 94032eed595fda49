function twice(f, v)
  return f(f(v))
end
