-- Sample data of the content server stand-in (stubs/contentserver/ContentServer.java).
-- The server runs this script into a fresh SQLite file, serves that file as the app's content
-- database and computes its feeds from it. The schema holds every column the app reads, no
-- navigation table (the app then uses its resource arrays), and no base-query column
-- (price_special, sku, consumer_rating, featured, status ...) in event_category or
-- event_categories_types_link. Product serial = SKU.
-- Server-side tables the app never reads: inventory, promotion, promotion_product.
-- Statements end with ';' outside quotes; '--' starts a comment.

CREATE TABLE info (serial INTEGER PRIMARY KEY,
  db_version INTEGER NOT NULL,
  info_text TEXT, website_url TEXT, info_website_url TEXT, info_feedback_email TEXT,
  info_feedback_subject TEXT, info_feedback_body TEXT, info_tellafriend_subject TEXT,
  info_tellafriend_body TEXT, event_name TEXT, interstitial_picture_url TEXT,
  interstitial_picture BLOB, res_info_logo BLOB, min_splash_milli_sec INTEGER,
  interstitial_duration_secs INTEGER);

CREATE TABLE event_type (serial INTEGER PRIMARY KEY,
  name TEXT, name_index TEXT, picture_url TEXT, picture_big_url TEXT,
  top_filter_ref INTEGER, price TEXT, volume TEXT, country TEXT, percentage TEXT,
  class INTEGER, subclass TEXT, varietal TEXT, organic INTEGER, vqa INTEGER,
  kosher INTEGER, upc TEXT, sweetness TEXT, flavour TEXT, locaility TEXT,
  colour TEXT, sku TEXT, all_upc TEXT, status INTEGER,
  price_special TEXT, price_special_time_display TEXT, consumer_rating REAL,
  consumer_rating_count INTEGER, featured INTEGER, previous_serial INTEGER);

CREATE TABLE event_category_filter (serial INTEGER PRIMARY KEY, name TEXT,
  top_filter_ref INTEGER, sort_order INTEGER);

CREATE TABLE event_category (serial INTEGER PRIMARY KEY, name TEXT,
  event_category_filter_ref INTEGER, sort_order INTEGER, top_filter_ref INTEGER,
  description TEXT, picture_url TEXT);

CREATE TABLE event_categories_types_link (serial INTEGER PRIMARY KEY,
  event_category INTEGER, event_type INTEGER);

CREATE TABLE event_type_category (serial INTEGER PRIMARY KEY, name TEXT,
  description TEXT, picture_url TEXT, sort_order INTEGER, top_filter_ref INTEGER);

CREATE TABLE venue_category (serial INTEGER PRIMARY KEY, name TEXT,
  gps_latitude REAL, gps_longitude REAL);

CREATE TABLE venue (serial INTEGER PRIMARY KEY, name TEXT, name_index TEXT,
  gps_lat REAL, gps_long REAL, phone TEXT, picture_url TEXT, description TEXT,
  address_street TEXT, address_city TEXT, address_province TEXT,
  address_country TEXT, address_zip TEXT, venue_category_ref INTEGER,
  is_signature_store INTEGER,
  monOpen TEXT, monClose TEXT, tueOpen TEXT, tueClose TEXT, wedOpen TEXT,
  wedClose TEXT, thuOpen TEXT, thuClose TEXT, friOpen TEXT, friClose TEXT,
  satOpen TEXT, satClose TEXT, sunOpen TEXT, sunClose TEXT, holOpen TEXT,
  holClose TEXT);

CREATE TABLE store_weekday_hours (venue_ref INTEGER,
  monOpen TEXT, monClose TEXT, monComment TEXT, tueOpen TEXT, tueClose TEXT,
  tueComment TEXT, wedOpen TEXT, wedClose TEXT, wedComment TEXT, thuOpen TEXT,
  thuClose TEXT, thuComment TEXT, friOpen TEXT, friClose TEXT, friComment TEXT,
  satOpen TEXT, satClose TEXT, satComment TEXT, sunOpen TEXT, sunClose TEXT,
  sunComment TEXT);

CREATE TABLE holidays (serial INTEGER PRIMARY KEY, name TEXT, upcoming TEXT);

CREATE TABLE store_holiday_hours (venue_ref INTEGER, holiday_ref INTEGER,
  open TEXT, close TEXT);

CREATE TABLE perfect_pairing (serial INTEGER PRIMARY KEY, name TEXT,
  parent_ref INTEGER, detail_ref INTEGER);

CREATE TABLE perfect_pairing_detail (serial INTEGER PRIMARY KEY, name TEXT,
  picture_url TEXT, picture_big_url TEXT, description TEXT, food_pairings TEXT,
  keywords TEXT, products TEXT);

CREATE TABLE recipe (serial INTEGER PRIMARY KEY, name TEXT, description TEXT,
  picture_url TEXT, picture_big_url TEXT,
  category_type INTEGER,  -- 1 FOOD, 2 DRINK
  featured INTEGER,
  pairings TEXT);         -- product serials 'a,b,c', no spaces

CREATE TABLE inventory (product_serial INTEGER, venue_ref INTEGER, quantity INTEGER);

CREATE TABLE promotion (serial INTEGER PRIMARY KEY, name TEXT, description TEXT,
  image_url TEXT, sort_order INTEGER);

CREATE TABLE promotion_product (promotion_ref INTEGER, product_serial INTEGER,
  sort_order INTEGER);

-- ---------------------------------------------------------------------------------------------
INSERT INTO info (serial, db_version, info_text, website_url, info_website_url,
  info_feedback_email, info_feedback_subject, info_feedback_body,
  info_tellafriend_subject, info_tellafriend_body, event_name,
  min_splash_milli_sec, interstitial_duration_secs)
VALUES (1, 1,
  'Browse wines, beers, spirits and ciders, find a store near you and pair drinks with food.',
  'http://localhost:8765/', 'http://localhost:8765/',
  'feedback@example.com', 'App feedback', 'Hello,',
  'A drinks catalogue for your phone', 'Have a look at this drinks catalogue app.',
  'Liquor Catalogue', 500, 1);

-- ---------------------------------------------------------------------------------------------
-- Products. top_filter_ref: 1 WINE, 2 BEER, 3 SPIRITS, 4 CIDERS_COOLERS.
-- subclass = TYPE value, colour = COLOUR value, varietal = VARIETAL value, country = COUNTRY
-- value: the filter links below are made from these columns, price and volume.
INSERT INTO event_type (serial, name, name_index, picture_url, picture_big_url, top_filter_ref,
  price, volume, country, percentage, class, subclass, varietal, organic, vqa, kosher, upc,
  sweetness, flavour, locaility, colour, sku, all_upc, status, price_special,
  price_special_time_display, consumer_rating, consumer_rating_count, featured, previous_serial)
VALUES
(100024, 'Cedar Ridge Cabernet Sauvignon', 'C', 'http://localhost:8765/img/product_100024.png', 'http://localhost:8765/img/product_100024_big.png', 1,
  '$24.99', '750 mL', 'Canada', '13.5', 1, 'Red Wine', 'Cabernet Sauvignon', 0, 1, 0, '062356200241',
  'Dry', 'Blackcurrant, cedar and dark chocolate with firm, ripe tannins.', 'Okanagan Valley', 'Red', '100024', '062356200241,62356200258', 1, NULL,
  NULL, 4.2, 12, 1, NULL),
(100032, 'Harbour Light Merlot', 'H', 'http://localhost:8765/img/product_100032.png', 'http://localhost:8765/img/product_100032_big.png', 1,
  '$18.99', '750 mL', 'Canada', '13.9', 1, 'Red Wine', 'Merlot', 0, 1, 0, '062356200326',
  'Dry', 'Plum and black cherry with a soft, round finish.', 'Okanagan Valley', 'Red', '100032', '062356200326', 1, '$16.99',
  'Sale ends January 31, 2027', 3.8, 8, 0, NULL),
(100040, 'Les Collines Pinot Noir', 'L', 'http://localhost:8765/img/product_100040.png', 'http://localhost:8765/img/product_100040_big.png', 1,
  '$32.99', '750 mL', 'France', '12.5', 1, 'Red Wine', 'Pinot Noir', 1, 0, 0, '3760040001234',
  'Dry', 'Red cherry, raspberry and forest floor; silky and elegant.', 'Burgundy', 'Red', '100040', '3760040001234', 1, NULL,
  NULL, 4.5, 20, 1, NULL),
(100058, 'Altos del Sur Malbec', 'A', 'http://localhost:8765/img/product_100058.png', 'http://localhost:8765/img/product_100058_big.png', 1,
  '$14.99', '750 mL', 'Argentina', '14.0', 1, 'Red Wine', 'Malbec', 0, 0, 0, '7790580001118',
  'Dry', 'Blackberry, violet and a touch of vanilla oak.', 'Mendoza', 'Red', '100058', '7790580001118', 1, NULL,
  NULL, 3.6, 9, 0, NULL),
(100066, 'Bench Road Chardonnay', 'B', 'http://localhost:8765/img/product_100066.png', 'http://localhost:8765/img/product_100066_big.png', 1,
  '$21.99', '750 mL', 'Canada', '13.0', 1, 'White Wine', 'Chardonnay', 0, 1, 0, '062356200661',
  'Dry', 'Baked apple, pear and toasted hazelnut with a creamy texture.', 'Naramata Bench', 'White', '100066', '062356200661', 1, NULL,
  NULL, 4.0, 5, 0, NULL),
(100074, 'Southern Cross Sauvignon Blanc', 'S', 'http://localhost:8765/img/product_100074.png', 'http://localhost:8765/img/product_100074_big.png', 1,
  '$17.49', '750 mL', 'New Zealand', '12.5', 1, 'White Wine', 'Sauvignon Blanc', 0, 0, 0, '9414740001745',
  'Dry', 'Passion fruit, lime zest and fresh-cut grass; zesty and crisp.', 'Marlborough', 'White', '100074', '9414740001745', 1, NULL,
  NULL, 4.3, 15, 1, NULL),
(100082, 'Mosel Valley Riesling', 'M', 'http://localhost:8765/img/product_100082.png', 'http://localhost:8765/img/product_100082_big.png', 1,
  '$15.99', '750 mL', 'Germany', '9.5', 1, 'White Wine', 'Riesling', 0, 0, 0, '4008200008212',
  'Off-Dry', 'Green apple, peach and slate with lively acidity.', 'Mosel', 'White', '100082', '4008200008212', 1, NULL,
  NULL, 3.9, 6, 0, NULL),
(100090, 'Lakeview Pinot Gris', 'L', 'http://localhost:8765/img/product_100090.png', 'http://localhost:8765/img/product_100090_big.png', 1,
  '$29.99', '1.5 L', 'Canada', '13.0', 1, 'White Wine', 'Pinot Gris', 1, 1, 0, '062356200902',
  'Dry', 'Pear, melon and citrus blossom with a clean finish.', 'Okanagan Valley', 'White', '100090', '062356200902', 1, NULL,
  NULL, 3.7, 4, 0, NULL),
(100107, 'Provence Coast Rose', 'P', 'http://localhost:8765/img/product_100107.png', 'http://localhost:8765/img/product_100107_big.png', 1,
  '$19.99', '750 mL', 'France', '12.5', 1, 'Rose Wine', 'Grenache', 0, 0, 0, '3760107001079',
  'Dry', 'Strawberry, watermelon and white pepper; pale and refreshing.', 'Provence', 'Rose', '100107', '3760107001079', 1, NULL,
  NULL, 4.1, 11, 0, NULL),
(100115, 'Golden Bubbles Prosecco', 'G', 'http://localhost:8765/img/product_100115.png', 'http://localhost:8765/img/product_100115_big.png', 1,
  '$16.99', '750 mL', 'Italy', '11.0', 1, 'Sparkling Wine', 'Glera', 0, 0, 0, '8001150011506',
  'Off-Dry', 'Green apple, pear and honeysuckle with fine bubbles.', 'Veneto', 'White', '100115', '8001150011506,08001150011513', 1, '$14.99',
  'Sale ends January 31, 2027', 4.0, 18, 1, NULL),
(100123, 'Galilee Hills Cabernet Sauvignon', 'G', 'http://localhost:8765/img/product_100123.png', 'http://localhost:8765/img/product_100123_big.png', 1,
  '$27.99', '750 mL', 'Israel', '14.0', 1, 'Red Wine', 'Cabernet Sauvignon', 0, 0, 1, '7290012301230',
  'Dry', 'Cassis, mint and cedar with a long, structured finish.', 'Galilee', 'Red', '100123', '7290012301230', 1, NULL,
  NULL, 4.4, 3, 0, NULL),
(100131, 'Okanagan Icewine Riesling', 'O', 'http://localhost:8765/img/product_100131.png', 'http://localhost:8765/img/product_100131_big.png', 1,
  '$54.99', '375 mL', 'Canada', '10.0', 1, 'White Wine', 'Riesling', 0, 1, 0, '062356201312',
  'Sweet', 'Apricot, honey and candied lemon; luscious yet balanced.', 'Okanagan Valley', 'White', '100131', '062356201312', 1, NULL,
  NULL, 4.8, 7, 1, NULL),
(100149, 'Red Earth Shiraz', 'R', 'http://localhost:8765/img/product_100149.png', 'http://localhost:8765/img/product_100149_big.png', 1,
  '$13.99', '1.5 L', 'Australia', '14.5', 1, 'Red Wine', 'Shiraz', 0, 0, 0, '9311490014902',
  'Dry', 'Blackberry jam and black pepper. Discontinued.', 'Barossa Valley', 'Red', '100149', '9311490014902', 0, NULL,
  NULL, 3.2, 2, 0, NULL),
(200016, 'Granville Lager', 'G', 'http://localhost:8765/img/product_200016.png', 'http://localhost:8765/img/product_200016_big.png', 2,
  '$3.29', '473 mL', 'Canada', '5.0', 2, 'Lager', NULL, 0, 0, 0, '062067200163',
  NULL, 'Crisp and clean with a light malt sweetness and a hint of hops.', 'British Columbia', NULL, '200016', '062067200163,062067200170', 1, NULL,
  NULL, 3.9, 25, 1, NULL),
(200024, 'Coastal Pale Ale', 'C', 'http://localhost:8765/img/product_200024.png', 'http://localhost:8765/img/product_200024_big.png', 2,
  '$6.49', '650 mL', 'Canada', '5.5', 2, 'Ale', NULL, 1, 0, 0, '062067200248',
  NULL, 'Citrus and pine hops over a biscuit malt base.', 'British Columbia', NULL, '200024', '062067200248', 1, NULL,
  NULL, 4.1, 14, 0, NULL),
(200032, 'Dublin Dry Stout', 'D', 'http://localhost:8765/img/product_200032.png', 'http://localhost:8765/img/product_200032_big.png', 2,
  '$3.79', '440 mL', 'Ireland', '4.2', 2, 'Stout', NULL, 0, 0, 0, '5000200032004',
  NULL, 'Roasted barley, coffee and dark chocolate with a creamy head.', 'Dublin', NULL, '200032', '5000200032004', 1, NULL,
  NULL, 4.4, 30, 0, NULL),
(200040, 'Bavarian Hefeweizen', 'B', 'http://localhost:8765/img/product_200040.png', 'http://localhost:8765/img/product_200040_big.png', 2,
  '$3.99', '500 mL', 'Germany', '5.4', 2, 'Wheat Beer', NULL, 0, 0, 0, '4002000400409',
  NULL, 'Banana, clove and fresh bread; cloudy and smooth.', 'Bavaria', NULL, '200040', '4002000400409', 1, NULL,
  NULL, 4.0, 10, 0, NULL),
(200058, 'Tropic Pils', 'T', 'http://localhost:8765/img/product_200058.png', 'http://localhost:8765/img/product_200058_big.png', 2,
  '$2.49', '355 mL', 'Mexico', '4.5', 2, 'Lager', NULL, 0, 0, 0, '7501200058001',
  NULL, 'Light and refreshing with a squeeze of lime.', 'Jalisco', NULL, '200058', '7501200058001', 1, '$2.19',
  'Sale ends February 28, 2027', 3.5, 16, 0, NULL),
(300013, 'Highland Cask 12 Year Old Scotch', 'H', 'http://localhost:8765/img/product_300013.png', 'http://localhost:8765/img/product_300013_big.png', 3,
  '$69.99', '750 mL', 'United Kingdom', '40.0', 3, 'Whisky', NULL, 0, 0, 0, '5000300013003',
  NULL, 'Honey, heather and dried fruit with a gentle wisp of smoke.', 'Scotland', NULL, '300013', '5000300013003', 1, NULL,
  NULL, 4.6, 22, 1, NULL),
(300021, 'Glacier Vodka', 'G', 'http://localhost:8765/img/product_300021.png', 'http://localhost:8765/img/product_300021_big.png', 3,
  '$27.99', '750 mL', 'Canada', '40.0', 3, 'Vodka', NULL, 0, 0, 1, '062300210001',
  NULL, 'Clean and smooth with a hint of grain sweetness.', 'Alberta', NULL, '300021', '062300210001', 1, NULL,
  NULL, 3.8, 13, 0, NULL),
(300039, 'Victoria Botanical Gin', 'V', 'http://localhost:8765/img/product_300039.png', 'http://localhost:8765/img/product_300039_big.png', 3,
  '$39.99', '750 mL', 'Canada', '42.5', 3, 'Gin', NULL, 0, 0, 0, '062300390000',
  NULL, 'Juniper, citrus peel and rose petal; bright and floral.', 'Vancouver Island', NULL, '300039', '062300390000', 1, '$35.99',
  'Sale ends January 31, 2027', 4.5, 19, 1, NULL),
(300047, 'Island Spiced Rum', 'I', 'http://localhost:8765/img/product_300047.png', 'http://localhost:8765/img/product_300047_big.png', 3,
  '$36.99', '1.14 L', 'Jamaica', '35.0', 3, 'Rum', NULL, 0, 0, 0, '8500300047008',
  NULL, 'Vanilla, cinnamon and molasses with a warm finish.', 'Kingston', NULL, '300047', '8500300047008', 1, NULL,
  NULL, 3.7, 11, 0, NULL),
(300055, 'Agave Azul Tequila Blanco', 'A', 'http://localhost:8765/img/product_300055.png', 'http://localhost:8765/img/product_300055_big.png', 3,
  '$24.99', '375 mL', 'Mexico', '40.0', 3, 'Tequila', NULL, 0, 0, 0, '7500300055004',
  NULL, 'Cooked agave, black pepper and citrus.', 'Jalisco', NULL, '300055', '7500300055004', 1, NULL,
  NULL, 4.2, 8, 0, NULL),
(400010, 'Orchard Crisp Apple Cider', 'O', 'http://localhost:8765/img/product_400010.png', 'http://localhost:8765/img/product_400010_big.png', 4,
  '$3.49', '473 mL', 'Canada', '5.5', 4, 'Cider', NULL, 1, 0, 0, '062400100003',
  'Medium', 'Fresh-pressed apple with a crisp, dry finish.', 'Fraser Valley', NULL, '400010', '062400100003', 1, NULL,
  NULL, 4.0, 12, 1, NULL),
(400028, 'Pear Blossom Cider', 'P', 'http://localhost:8765/img/product_400028.png', 'http://localhost:8765/img/product_400028_big.png', 4,
  '$3.99', '500 mL', 'United Kingdom', '4.5', 4, 'Cider', NULL, 0, 0, 0, '5000400028005',
  'Sweet', 'Juicy pear and blossom honey.', 'Herefordshire', NULL, '400028', '5000400028005', 1, NULL,
  NULL, 3.6, 6, 0, NULL),
(400036, 'Lime Splash Vodka Cooler', 'L', 'http://localhost:8765/img/product_400036.png', 'http://localhost:8765/img/product_400036_big.png', 4,
  '$2.99', '355 mL', 'Canada', '5.0', 4, 'Cooler', NULL, 0, 0, 0, '062400360001',
  'Medium', 'Tart lime and soda with a light vodka kick.', 'Ontario', NULL, '400036', '062400360001', 1, NULL,
  NULL, 3.4, 9, 0, NULL),
(400044, 'Wild Berry Hard Seltzer', 'W', 'http://localhost:8765/img/product_400044.png', 'http://localhost:8765/img/product_400044_big.png', 4,
  '$2.79', '355 mL', 'Canada', '5.0', 4, 'Cooler', NULL, 0, 0, 0, '062400440000',
  'Dry', 'Sparkling water with raspberry and blackberry.', 'British Columbia', NULL, '400044', '062400440000', 1, '$2.49',
  'Sale ends February 28, 2027', 3.9, 7, 1, NULL);

-- ---------------------------------------------------------------------------------------------
-- Filters per category; upper(name) with spaces as '_' is the app's FilterType.
INSERT INTO event_category_filter (serial, name, top_filter_ref, sort_order) VALUES
(1, 'Type', 1, 1), (2, 'Colour', 1, 2), (3, 'Varietal', 1, 3), (4, 'Country', 1, 4),
(5, 'Price', 1, 5), (6, 'Volume', 1, 6), (7, 'Organic', 1, 7), (8, 'VQA', 1, 8),
(9, 'Kosher', 1, 9), (10, 'Featured', 1, 10), (11, 'Limited Time', 1, 11),
(12, 'Minimum Consumer Rating', 1, 12),
(21, 'Type', 2, 1), (22, 'Country', 2, 2), (23, 'Price', 2, 3), (24, 'Volume', 2, 4),
(25, 'Organic', 2, 5), (26, 'Featured', 2, 6), (27, 'Limited Time', 2, 7),
(28, 'Minimum Consumer Rating', 2, 8),
(31, 'Type', 3, 1), (32, 'Country', 3, 2), (33, 'Price', 3, 3), (34, 'Volume', 3, 4),
(35, 'Kosher', 3, 5), (36, 'Featured', 3, 6), (37, 'Limited Time', 3, 7),
(38, 'Minimum Consumer Rating', 3, 8),
(41, 'Type', 4, 1), (42, 'Country', 4, 2), (43, 'Price', 4, 3), (44, 'Volume', 4, 4),
(45, 'Organic', 4, 5), (46, 'Featured', 4, 6), (47, 'Limited Time', 4, 7),
(48, 'Minimum Consumer Rating', 4, 8);

-- Filter values. PRICE and VOLUME values are ranges "min - max" in sort_order.
INSERT INTO event_category (serial, name, event_category_filter_ref, sort_order, top_filter_ref) VALUES
(101, 'Red Wine', 1, 1, 1), (102, 'White Wine', 1, 2, 1), (103, 'Rose Wine', 1, 3, 1),
(104, 'Sparkling Wine', 1, 4, 1),
(111, 'Red', 2, 1, 1), (112, 'White', 2, 2, 1), (113, 'Rose', 2, 3, 1),
(121, 'Cabernet Sauvignon', 3, 1, 1), (122, 'Chardonnay', 3, 2, 1), (123, 'Glera', 3, 3, 1),
(124, 'Grenache', 3, 4, 1), (125, 'Malbec', 3, 5, 1), (126, 'Merlot', 3, 6, 1),
(127, 'Pinot Gris', 3, 7, 1), (128, 'Pinot Noir', 3, 8, 1), (129, 'Riesling', 3, 9, 1),
(130, 'Sauvignon Blanc', 3, 10, 1),
(141, 'Argentina', 4, 1, 1), (142, 'Canada', 4, 2, 1), (143, 'France', 4, 3, 1),
(144, 'Germany', 4, 4, 1), (145, 'Israel', 4, 5, 1), (146, 'Italy', 4, 6, 1),
(147, 'New Zealand', 4, 7, 1),
(151, '$0 - $15', 5, 1, 1), (152, '$15 - $25', 5, 2, 1), (153, '$25 - $50', 5, 3, 1),
(154, '$50 - $100', 5, 4, 1),
(161, '0 mL - 500 mL', 6, 1, 1), (162, '500 mL - 1 L', 6, 2, 1), (163, '1 L - 2 L', 6, 3, 1),
(201, 'Lager', 21, 1, 2), (202, 'Ale', 21, 2, 2), (203, 'Stout', 21, 3, 2),
(204, 'Wheat Beer', 21, 4, 2),
(211, 'Canada', 22, 1, 2), (212, 'Germany', 22, 2, 2), (213, 'Ireland', 22, 3, 2),
(214, 'Mexico', 22, 4, 2),
(221, '$0 - $3', 23, 1, 2), (222, '$3 - $5', 23, 2, 2), (223, '$5 - $10', 23, 3, 2),
(231, '0 mL - 400 mL', 24, 1, 2), (232, '400 mL - 500 mL', 24, 2, 2), (233, '500 mL - 1 L', 24, 3, 2),
(301, 'Whisky', 31, 1, 3), (302, 'Vodka', 31, 2, 3), (303, 'Gin', 31, 3, 3), (304, 'Rum', 31, 4, 3),
(305, 'Tequila', 31, 5, 3),
(311, 'Canada', 32, 1, 3), (312, 'Jamaica', 32, 2, 3), (313, 'Mexico', 32, 3, 3),
(314, 'United Kingdom', 32, 4, 3),
(321, '$0 - $30', 33, 1, 3), (322, '$30 - $50', 33, 2, 3), (323, '$50 - $100', 33, 3, 3),
(331, '0 mL - 500 mL', 34, 1, 3), (332, '500 mL - 1 L', 34, 2, 3), (333, '1 L - 2 L', 34, 3, 3),
(401, 'Cider', 41, 1, 4), (402, 'Cooler', 41, 2, 4),
(411, 'Canada', 42, 1, 4), (412, 'United Kingdom', 42, 2, 4),
(421, '$0 - $3', 43, 1, 4), (422, '$3 - $5', 43, 2, 4),
(431, '0 mL - 400 mL', 44, 1, 4), (432, '400 mL - 500 mL', 44, 2, 4), (433, '500 mL - 1 L', 44, 3, 4);

-- Links for the list filters, taken from the product columns of the same category.
INSERT INTO event_categories_types_link (event_category, event_type)
SELECT ec.serial, et.serial
FROM event_type AS et
JOIN event_category AS ec ON ec.top_filter_ref = et.top_filter_ref
JOIN event_category_filter AS f ON f.serial = ec.event_category_filter_ref
WHERE (f.name = 'Type' AND ec.name = et.subclass)
   OR (f.name = 'Colour' AND ec.name = et.colour)
   OR (f.name = 'Varietal' AND ec.name = et.varietal)
   OR (f.name = 'Country' AND ec.name = et.country)
ORDER BY et.serial, ec.serial;

-- Links for the ranges: lo <= value < hi, price in dollars, volume in mL.
INSERT INTO event_categories_types_link (event_category, event_type)
SELECT r.ec, et.serial
FROM event_type AS et
JOIN (SELECT 151 AS ec, 0 AS lo, 15 AS hi UNION ALL SELECT 152, 15, 25 UNION ALL
      SELECT 153, 25, 50 UNION ALL SELECT 154, 50, 100 UNION ALL
      SELECT 221, 0, 3 UNION ALL SELECT 222, 3, 5 UNION ALL SELECT 223, 5, 10 UNION ALL
      SELECT 321, 0, 30 UNION ALL SELECT 322, 30, 50 UNION ALL SELECT 323, 50, 100 UNION ALL
      SELECT 421, 0, 3 UNION ALL SELECT 422, 3, 5) AS r
JOIN event_category AS ec ON ec.serial = r.ec AND ec.top_filter_ref = et.top_filter_ref
WHERE CAST(REPLACE(LTRIM(et.price, '$'), ',', '') AS REAL) >= r.lo
  AND CAST(REPLACE(LTRIM(et.price, '$'), ',', '') AS REAL) < r.hi
ORDER BY et.serial;

INSERT INTO event_categories_types_link (event_category, event_type)
SELECT r.ec, et.serial
FROM event_type AS et
JOIN (SELECT 161 AS ec, 0 AS lo, 500 AS hi UNION ALL SELECT 162, 500, 1000 UNION ALL
      SELECT 163, 1000, 2000 UNION ALL
      SELECT 231, 0, 400 UNION ALL SELECT 232, 400, 500 UNION ALL SELECT 233, 500, 1000 UNION ALL
      SELECT 331, 0, 500 UNION ALL SELECT 332, 500, 1000 UNION ALL SELECT 333, 1000, 2000 UNION ALL
      SELECT 431, 0, 400 UNION ALL SELECT 432, 400, 500 UNION ALL SELECT 433, 500, 1000) AS r
JOIN event_category AS ec ON ec.serial = r.ec AND ec.top_filter_ref = et.top_filter_ref
WHERE (CASE WHEN et.volume LIKE '% mL' THEN CAST(et.volume AS REAL)
            ELSE CAST(et.volume AS REAL) * 1000 END) >= r.lo
  AND (CASE WHEN et.volume LIKE '% mL' THEN CAST(et.volume AS REAL)
            ELSE CAST(et.volume AS REAL) * 1000 END) < r.hi
ORDER BY et.serial;

-- ---------------------------------------------------------------------------------------------
-- Cities and stores.
INSERT INTO venue_category (serial, name, gps_latitude, gps_longitude) VALUES
(1, 'Vancouver', 49.2827, -123.1207),
(2, 'Victoria', 48.4284, -123.3656),
(3, 'Kelowna', 49.8880, -119.4960);

INSERT INTO venue (serial, name, name_index, gps_lat, gps_long, phone, picture_url, description,
  address_street, address_city, address_province, address_country, address_zip,
  venue_category_ref, is_signature_store,
  monOpen, monClose, tueOpen, tueClose, wedOpen, wedClose, thuOpen, thuClose,
  friOpen, friClose, satOpen, satClose, sunOpen, sunClose, holOpen, holClose)
VALUES
(1, 'Alberni Street', 'A', 49.2856, -123.1243, '604-555-0101', 'http://localhost:8765/img/store_1.png',
  'Signature store with a tasting bar and a wide selection of fine wines.',
  '1120 Alberni St', 'Vancouver', 'BC', 'Canada', 'V6E 1A5', 1, 1,
  '09:00:00', '23:00:00', '09:00:00', '23:00:00', '09:00:00', '23:00:00', '09:00:00', '23:00:00',
  '09:00:00', '23:00:00', '09:00:00', '23:00:00', '10:00:00', '22:00:00', '11:00:00', '18:00:00'),
(2, 'Kitsilano', 'K', 49.2680, -123.1650, '604-555-0102', 'http://localhost:8765/img/store_2.png',
  'Neighbourhood store close to the beach.',
  '2625 W 4th Ave', 'Vancouver', 'BC', 'Canada', 'V6K 1P8', 1, 0,
  '10:00:00', '21:00:00', '10:00:00', '21:00:00', '10:00:00', '21:00:00', '10:00:00', '21:00:00',
  '10:00:00', '22:00:00', '10:00:00', '22:00:00', '11:00:00', '18:00:00', '12:00:00', '17:00:00'),
(3, 'Commercial Drive', 'C', 49.2703, -123.0696, '604-555-0103', 'http://localhost:8765/img/store_3.png',
  'Craft beer and cider specialists.',
  '1655 Commercial Dr', 'Vancouver', 'BC', 'Canada', 'V5L 3Y3', 1, 0,
  '10:00:00', '21:00:00', '10:00:00', '21:00:00', '10:00:00', '21:00:00', '10:00:00', '21:00:00',
  '10:00:00', '22:00:00', '10:00:00', '22:00:00', '11:00:00', '18:00:00', '12:00:00', '17:00:00'),
(4, 'Main Street', 'M', 49.2460, -123.1010, '604-555-0104', 'http://localhost:8765/img/store_4.png',
  'Friendly local store with free parking.',
  '4360 Main St', 'Vancouver', 'BC', 'Canada', 'V5V 3P9', 1, 0,
  '10:00:00', '20:00:00', '10:00:00', '20:00:00', '10:00:00', '20:00:00', '10:00:00', '21:00:00',
  '10:00:00', '21:00:00', '10:00:00', '21:00:00', '12:00:00', '18:00:00', '12:00:00', '17:00:00'),
(5, 'Douglas Street', 'D', 48.4250, -123.3648, '250-555-0105', 'http://localhost:8765/img/store_5.png',
  'Signature store in downtown Victoria.',
  '1105 Douglas St', 'Victoria', 'BC', 'Canada', 'V8W 2C2', 2, 1,
  '09:00:00', '22:00:00', '09:00:00', '22:00:00', '09:00:00', '22:00:00', '09:00:00', '22:00:00',
  '09:00:00', '23:00:00', '09:00:00', '23:00:00', '10:00:00', '20:00:00', '11:00:00', '18:00:00'),
(6, 'Oak Bay', 'O', 48.4260, -123.3190, '250-555-0106', 'http://localhost:8765/img/store_6.png',
  'Village store with a good range of local wines.',
  '2190 Oak Bay Ave', 'Victoria', 'BC', 'Canada', 'V8R 1G3', 2, 0,
  '10:00:00', '20:00:00', '10:00:00', '20:00:00', '10:00:00', '20:00:00', '10:00:00', '20:00:00',
  '10:00:00', '21:00:00', '10:00:00', '21:00:00', '11:00:00', '18:00:00', '12:00:00', '17:00:00'),
(7, 'Harvey Avenue', 'H', 49.8870, -119.4580, '250-555-0107', 'http://localhost:8765/img/store_7.png',
  'Large store near the centre of Kelowna.',
  '1950 Harvey Ave', 'Kelowna', 'BC', 'Canada', 'V1Y 8J8', 3, 0,
  '09:00:00', '21:00:00', '09:00:00', '21:00:00', '09:00:00', '21:00:00', '09:00:00', '21:00:00',
  '09:00:00', '22:00:00', '09:00:00', '22:00:00', '10:00:00', '19:00:00', '11:00:00', '18:00:00'),
(8, 'Lakeshore Road', 'L', 49.8540, -119.4830, '250-555-0108', 'http://localhost:8765/img/store_8.png',
  'Store in the Mission, close to the wineries.',
  '3970 Lakeshore Rd', 'Kelowna', 'BC', 'Canada', 'V1W 1V5', 3, 0,
  '10:00:00', '20:00:00', '10:00:00', '20:00:00', '10:00:00', '20:00:00', '10:00:00', '20:00:00',
  '10:00:00', '21:00:00', '10:00:00', '21:00:00', '11:00:00', '18:00:00', '12:00:00', '17:00:00');

-- Weekday hours repeat the venue hours; the signature stores carry comments.
INSERT INTO store_weekday_hours (venue_ref, monOpen, monClose, tueOpen, tueClose, wedOpen,
  wedClose, thuOpen, thuClose, friOpen, friClose, satOpen, satClose, sunOpen, sunClose)
SELECT serial, monOpen, monClose, tueOpen, tueClose, wedOpen, wedClose, thuOpen, thuClose,
  friOpen, friClose, satOpen, satClose, sunOpen, sunClose
FROM venue ORDER BY serial;

UPDATE store_weekday_hours SET friComment = 'Wine tasting from 4 pm',
  satComment = 'Wine tasting from 2 pm' WHERE venue_ref IN (1, 5);

-- Lakeshore Road has not posted its weekday hours.
UPDATE store_weekday_hours SET monOpen = NULL, monClose = NULL, tueOpen = NULL, tueClose = NULL,
  wedOpen = NULL, wedClose = NULL, thuOpen = NULL, thuClose = NULL, friOpen = NULL, friClose = NULL,
  satOpen = NULL, satClose = NULL, sunOpen = NULL, sunClose = NULL WHERE venue_ref = 8;

-- Holidays, local time.
INSERT INTO holidays (serial, name, upcoming) VALUES
(1, 'New Year''s Day', '2027-01-01T00:00:00'),
(2, 'Family Day', '2027-02-15T00:00:00'),
(3, 'Good Friday', '2027-03-26T00:00:00'),
(4, 'Victoria Day', '2027-05-24T00:00:00'),
(5, 'Canada Day', '2027-07-01T00:00:00'),
(6, 'BC Day', '2027-08-02T00:00:00'),
(7, 'Labour Day', '2027-09-06T00:00:00'),
(8, 'Thanksgiving', '2027-10-11T00:00:00'),
(9, 'Christmas Day', '2027-12-25T00:00:00'),
(10, 'New Year''s Day', '2028-01-01T00:00:00');

-- Every store has hours on every holiday: its holOpen/holClose.
INSERT INTO store_holiday_hours (venue_ref, holiday_ref, open, close)
SELECT v.serial, h.serial, v.holOpen, v.holClose
FROM venue AS v, holidays AS h ORDER BY v.serial, h.serial;

-- ---------------------------------------------------------------------------------------------
-- Recipes: category_type 1 FOOD, 2 DRINK.
INSERT INTO recipe (serial, name, description, picture_url, picture_big_url, category_type,
  featured, pairings) VALUES
(1, 'Grilled Salmon with Lemon Butter',
  'Brush four salmon fillets with oil and season well. Grill skin side down for 6 minutes, turn and grill 3 minutes more. Melt 3 tbsp butter with the juice of one lemon and spoon over the fish.',
  'http://localhost:8765/img/recipe_1.png', 'http://localhost:8765/img/recipe_1_big.png', 1, 1,
  '100066,100090,100107'),
(2, 'Braised Short Ribs',
  'Brown 2 kg short ribs, then soften onion, carrot and garlic in the same pot. Add a cup of red wine and two cups of stock, cover and braise at 160 C for 3 hours.',
  'http://localhost:8765/img/recipe_2.png', 'http://localhost:8765/img/recipe_2_big.png', 1, 1,
  '100024,100058,200032,100149'),
(3, 'Mushroom Risotto',
  'Sweat a shallot in butter, toast 300 g arborio rice, add a glass of white wine, then hot stock a ladle at a time. Fold in sauteed mushrooms and parmesan.',
  'http://localhost:8765/img/recipe_3.png', 'http://localhost:8765/img/recipe_3_big.png', 1, 1,
  '100040,100066'),
(4, 'Fish Tacos',
  'Batter strips of white fish and fry until golden. Serve in warm tortillas with shredded cabbage, lime crema and salsa.',
  'http://localhost:8765/img/recipe_4.png', 'http://localhost:8765/img/recipe_4_big.png', 1, 0,
  '200058,100074,400010'),
(5, 'Cheddar and Apple Tart',
  'Line a tart tin with puff pastry, layer sliced apples and grated aged cheddar, and bake at 200 C for 25 minutes.',
  'http://localhost:8765/img/recipe_5.png', 'http://localhost:8765/img/recipe_5_big.png', 1, 1,
  '400010,100082'),
(6, 'Classic Gin and Tonic',
  'Fill a tall glass with ice, add 45 mL gin and top with 120 mL tonic water. Garnish with a slice of lime. Try it with a Victoria gin.',
  'http://localhost:8765/img/recipe_6.png', 'http://localhost:8765/img/recipe_6_big.png', 2, 1,
  '300039'),
(7, 'Dark and Stormy',
  'Pour 120 mL ginger beer over ice, float 45 mL spiced rum on top and squeeze in a lime wedge.',
  'http://localhost:8765/img/recipe_7.png', 'http://localhost:8765/img/recipe_7_big.png', 2, 1,
  '300047'),
(8, 'Okanagan Sangria',
  'Combine a bottle of red wine, 60 mL brandy, sliced oranges and apples in a pitcher. Chill for two hours and top with soda.',
  'http://localhost:8765/img/recipe_8.png', 'http://localhost:8765/img/recipe_8_big.png', 2, 1,
  '100032,100107'),
(9, 'Whisky Sour',
  'Shake 60 mL whisky, 30 mL lemon juice and 15 mL simple syrup with ice. Strain into a rocks glass over fresh ice.',
  'http://localhost:8765/img/recipe_9.png', 'http://localhost:8765/img/recipe_9_big.png', 2, 0,
  '300013'),
(10, 'Margarita',
  'Shake 45 mL tequila, 25 mL lime juice and 20 mL orange liqueur with ice. Strain into a salt-rimmed glass.',
  'http://localhost:8765/img/recipe_10.png', 'http://localhost:8765/img/recipe_10_big.png', 2, 1,
  '300055,400036');

-- ---------------------------------------------------------------------------------------------
-- Wine pairing tree: one root (parent_ref 0), food groups below it, leaves point at details.
INSERT INTO perfect_pairing (serial, name, parent_ref, detail_ref) VALUES
(1, 'Food and Wine', 0, 0),
(2, 'Meat', 1, 0),
(3, 'Seafood', 1, 0),
(4, 'Vegetarian', 1, 0),
(5, 'Cheese', 1, 0),
(6, 'Dessert', 1, 10),
(7, 'Beef', 2, 1),
(8, 'Lamb', 2, 2),
(9, 'Poultry', 2, 3),
(10, 'Salmon', 3, 4),
(11, 'Shellfish', 3, 5),
(12, 'Mushroom Dishes', 4, 6),
(13, 'Spicy Curries', 4, 7),
(14, 'Aged Cheddar', 5, 8),
(15, 'Soft Cheeses', 5, 9);

-- keywords: comma list, no spaces after commas; each keyword's words all occur in wine products.
INSERT INTO perfect_pairing_detail (serial, name, picture_url, picture_big_url, description,
  food_pairings, keywords, products) VALUES
(1, 'Beef', 'http://localhost:8765/img/pairing_1.png', 'http://localhost:8765/img/pairing_1_big.png',
  'Rich, full-bodied reds stand up to the fat and char of grilled or braised beef.',
  'Grilled steak,Braised short ribs,Burgers', 'Cabernet Sauvignon,Malbec,Merlot', NULL),
(2, 'Lamb', 'http://localhost:8765/img/pairing_2.png', 'http://localhost:8765/img/pairing_2_big.png',
  'Herb-crusted lamb loves reds with savoury, earthy notes.',
  'Rack of lamb,Lamb stew', 'Pinot Noir,Cabernet Sauvignon', NULL),
(3, 'Poultry', 'http://localhost:8765/img/pairing_3.png', 'http://localhost:8765/img/pairing_3_big.png',
  'Roast chicken and turkey suit both rounder whites and lighter reds.',
  'Roast chicken,Turkey,Duck', 'Chardonnay,Pinot Noir,Pinot Gris', NULL),
(4, 'Salmon', 'http://localhost:8765/img/pairing_4.png', 'http://localhost:8765/img/pairing_4_big.png',
  'Salmon is rich enough for a creamy white, a dry rose or a light red.',
  'Grilled salmon,Smoked salmon', 'Pinot Gris,Rose,Pinot Noir', NULL),
(5, 'Shellfish', 'http://localhost:8765/img/pairing_5.png', 'http://localhost:8765/img/pairing_5_big.png',
  'Crisp, zesty whites and bubbles bring out the sweetness of shellfish.',
  'Oysters,Prawns,Crab', 'Sauvignon Blanc,Prosecco,Riesling', NULL),
(6, 'Mushroom Dishes', 'http://localhost:8765/img/pairing_6.png', 'http://localhost:8765/img/pairing_6_big.png',
  'Earthy mushrooms echo the forest-floor notes of Pinot Noir and oaked Chardonnay.',
  'Mushroom risotto,Wild mushroom pasta', 'Pinot Noir,Chardonnay', NULL),
(7, 'Spicy Curries', 'http://localhost:8765/img/pairing_7.png', 'http://localhost:8765/img/pairing_7_big.png',
  'A touch of sweetness and low alcohol tame the heat of spicy food.',
  'Thai green curry,Butter chicken', 'Riesling,Pinot Gris', NULL),
(8, 'Aged Cheddar', 'http://localhost:8765/img/pairing_8.png', 'http://localhost:8765/img/pairing_8_big.png',
  'Sharp aged cheddar wants a firm red with ripe fruit.',
  'Aged cheddar,Gouda', 'Cabernet Sauvignon,Malbec', NULL),
(9, 'Soft Cheeses', 'http://localhost:8765/img/pairing_9.png', 'http://localhost:8765/img/pairing_9_big.png',
  'Brie and goat cheese shine next to crisp whites and sparkling wine.',
  'Brie,Goat cheese,Camembert', 'Sauvignon Blanc,Prosecco,Chardonnay', NULL),
(10, 'Dessert', 'http://localhost:8765/img/pairing_10.png', 'http://localhost:8765/img/pairing_10_big.png',
  'The wine should be at least as sweet as the dessert.',
  'Fruit tart,Creme brulee,Blue cheese', 'Icewine,Riesling', NULL);

-- ---------------------------------------------------------------------------------------------
-- Server side: stock per store (a formula over every active product and store), with two
-- products made scarce: the icewine is stocked only at stores 1 and 5, and the kosher
-- Cabernet is out of stock everywhere.
INSERT INTO inventory (product_serial, venue_ref, quantity)
SELECT et.serial, v.serial, ((et.serial / 8) + v.serial * 7) % 9 * 3
FROM event_type AS et, venue AS v WHERE et.status = 1 ORDER BY et.serial, v.serial;

UPDATE inventory SET quantity = 0 WHERE product_serial = 100131 AND venue_ref NOT IN (1, 5);
UPDATE inventory SET quantity = 4 WHERE product_serial = 100131 AND venue_ref IN (1, 5);
UPDATE inventory SET quantity = 0 WHERE product_serial = 100123;

-- Promotions and their products (in sort_order).
INSERT INTO promotion (serial, name, description, image_url, sort_order) VALUES
(1, 'Holiday Bubbles', 'Sparkling wine and crisp whites for the holidays.<br/>Prices valid until January 31, 2027.',
  'http://localhost:8765/img/promotion_1_big.png', 1),
(2, 'Taste of the Okanagan', 'Discover wines from the Okanagan Valley.',
  'http://localhost:8765/img/promotion_2_big.png', 2),
(3, 'Summer Sippers', 'Light, refreshing ciders, coolers and lagers.',
  'http://localhost:8765/img/promotion_3_big.png', 3);

INSERT INTO promotion_product (promotion_ref, product_serial, sort_order) VALUES
(1, 100115, 1), (1, 100066, 2), (1, 100107, 3),
(2, 100024, 1), (2, 100032, 2), (2, 100090, 3), (2, 100131, 4),
(3, 400010, 1), (3, 400036, 2), (3, 400044, 3), (3, 200058, 4);
