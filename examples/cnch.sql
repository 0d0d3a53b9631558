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
