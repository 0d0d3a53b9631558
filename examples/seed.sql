CREATE TABLE shop.orders (id Int32, product String, amount Decimal(10, 2)) ENGINE = CnchMergeTree ORDER BY id UNIQUE KEY id;
