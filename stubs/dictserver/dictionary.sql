-- Sample dictionary that the stand-in download server serves as dict.db (the build turns this
-- script into target/dict.db with python3's sqlite3). word is the headword in lower case, caseword
-- as shown, descr the article in the markup that MyApplication.prepareArticle formats, direction
-- 1 (English - English) or 2 (Russian - English).
CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, caseword TEXT, descr TEXT, direction INTEGER);
CREATE INDEX dicti ON dictionary (word);
CREATE INDEX dictd ON dictionary (direction, word);
CREATE INDEX dictc ON dictionary (caseword);
INSERT INTO dictionary VALUES (1, 'house', 'house', '<tr>haʊs</tr><sppart>noun</sppart><br />1. <descr>a building in which people live</descr> <t>home, dwelling</t><br />2. <descr>all the people who live in one household and share the housework</descr> {brit}', 1);
INSERT INTO dictionary VALUES (2, 'household', 'household', '<tr>ˈhaʊshəʊld</tr><sppart>noun</sppart><br />1. <descr>all the people who live together in a house</descr><br />2. {attr} <descr>of the home and family</descr>', 1);
INSERT INTO dictionary VALUES (3, 'houses', 'houses', '<tr>ˈhaʊzɪz</tr><descr>plural of house</descr>', 1);
INSERT INTO dictionary VALUES (4, 'home', 'home', '<tr>həʊm</tr><sppart>noun</sppart><br />1. <descr>the place where one lives</descr> <t>house</t><br />2. <descr>a family living together</descr>', 1);
INSERT INTO dictionary VALUES (5, 'london', 'London', '<tr>ˈlʌndən</tr><descr>the capital city of England</descr>', 1);
INSERT INTO dictionary VALUES (6, 'english', 'English', '<tr>ˈɪŋɡlɪʃ</tr><sppart>adjective</sppart><br />1) <descr>of England</descr><br />2) <descr>the language of England and many other countries</descr>', 1);
INSERT INTO dictionary VALUES (7, 'dog', 'dog', '<tr>dɒɡ</tr><sppart>noun</sppart><br />a) <descr>a domestic animal that barks</descr><br />b) <descr>the male of a fox or wolf</descr> <num>2</num>', 1);
INSERT INTO dictionary VALUES (8, 'read', 'read', '<tr>riːd</tr><sppart>verb</sppart><br />1. <descr>to look at written words and understand them</descr><br />2. <descr>to say written words aloud</descr>', 1);
INSERT INTO dictionary VALUES (9, 'book', 'book', '<tr>bʊk</tr><sppart>noun</sppart><br /><descr>pages of written words that people read</descr> <t>volume</t>', 1);
INSERT INTO dictionary VALUES (10, 'word', 'word', '<tr>wɜːd</tr><sppart>noun</sppart><br /><descr>a unit of a language such as English that people read, write or say</descr>', 1);
INSERT INTO dictionary VALUES (11, 'дом', 'дом', 'сущ. 1. <descr>house, building</descr> <t>здание</t><br />2. <descr>home</descr>', 2);
INSERT INTO dictionary VALUES (12, 'домашний', 'домашний', 'прил. <descr>household, home</descr>', 2);
INSERT INTO dictionary VALUES (13, 'читать', 'читать', 'гл. <descr>to read</descr>', 2);
INSERT INTO dictionary VALUES (14, 'москва', 'Москва', 'сущ. <descr>Moscow, the capital of Russia</descr>', 2);
