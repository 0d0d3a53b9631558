CREATE TABLE orders (
  id INT,
  product STRING,
  amount DECIMAL(10, 2),
  PRIMARY KEY (id) NOT ENFORCED
) WITH (
  'connector' = 'cnch',
  'database' = 'shop',
  'table-name' = 'orders',
  'bytehouse.gateway.host' = 'localhost',
  'bytehouse.gateway.port' = '9100'
);

INSERT INTO orders VALUES (1, 'apple', 1.50), (2, 'pear', 2.25), (3, 'plum', 0.75);

SELECT * FROM orders;

SELECT o.id, o.product, d.amount
FROM (SELECT *, PROCTIME() AS proc FROM (VALUES (1, 'apple'), (4, 'kiwi')) AS v(id, product)) AS o
LEFT JOIN orders FOR SYSTEM_TIME AS OF o.proc AS d ON o.id = d.id;
