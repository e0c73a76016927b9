-- a comment line
SELECT *
FROM stops -- trailing comment stays
  -- indented comment stays
--another comment line
WHERE code = ?
