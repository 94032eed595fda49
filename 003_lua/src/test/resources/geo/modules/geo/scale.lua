local geo = require("geo")

function scale(p, factors, label)
  local sum = 0
  for _, factor in ipairs(factors) do
    sum = sum + factor
  end
  print("scaling", label, sum)
  return geo.Point({ x = p.x * sum + geo.offset, y = geo.bump(p.y) })
end
