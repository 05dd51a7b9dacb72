-- Seed data. Admin login: admin / admin1234
INSERT INTO mall_user (username, password_hash, role, display_name, active)
VALUES ('admin', '$2b$12$8/QIBPeKk77aeAUlcPRmaOqGy0cMRF.nEcg5kGm.dH3E/s4jiP2.6', 'ADMIN', 'Administrator', TRUE);

-- Loyalty tiers (12-month spend and paid-order count to qualify; earn rate in percent)
INSERT INTO mall_tier_benefit (tier_code, name, tier_rank, min_spend12m, min_orders12m, discount_rate, point_earn_rate, priority_slot, color)
VALUES ('BASIC',  'Basic',  1, 0,    0,  0,  1, FALSE, '#9E9E9E'),
       ('SILVER', 'Silver', 2, 300,  2,  3,  2, FALSE, '#B0BEC5'),
       ('GOLD',   'Gold',   3, 1000, 5,  5,  3, TRUE,  '#FFC107'),
       ('VIP',    'VIP',    4, 3000, 10, 10, 5, TRUE,  '#7B1FA2');

-- Delivery areas: ZIP centroids used to place a customer for distance look-ups
INSERT INTO mall_delivery_area (zip, city, state, lat, lng)
VALUES ('10001', 'New York',    'NY', 40.750600, -73.997200),
       ('11201', 'Brooklyn',    'NY', 40.694300, -73.990300),
       ('02108', 'Boston',      'MA', 42.357600, -71.065100),
       ('60601', 'Chicago',     'IL', 41.885700, -87.618100),
       ('90012', 'Los Angeles', 'CA', 34.061400, -118.238500);
