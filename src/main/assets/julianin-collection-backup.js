(function (stored) {
  var key = "julianin_collection";
  var ids;
  try {
    ids = JSON.parse(localStorage.getItem(key) || "[]");
  } catch (error) {
    ids = [];
  }
  if (!Array.isArray(ids)) ids = [];
  stored.forEach(function (id) {
    if (ids.indexOf(id) < 0) ids.push(id);
  });
  localStorage.setItem(key, JSON.stringify(ids));
  return ids.map(Number);
})
