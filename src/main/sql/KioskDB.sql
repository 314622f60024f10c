-- Schema of src/main/assets/KioskDB.db (tables empty). Rebuild:
--   rm -f src/main/assets/KioskDB.db && sqlite3 src/main/assets/KioskDB.db < src/main/sql/KioskDB.sql
-- Times are epoch milliseconds. user_version 1 = DbHelper.DATABASE_VERSION, so
-- SQLiteOpenHelper opens the copied file without calling onCreate. Small pages keep the file small.
PRAGMA page_size = 1024;
PRAGMA user_version = 1;

CREATE TABLE PRODUCT (
    CODE        TEXT,
    NAME        TEXT NOT NULL,
    DESCRIPTION TEXT,
    PRICE       REAL NOT NULL,
    CATEGORY    TEXT,
    OPTIONS     TEXT,
    STATUS      INTEGER,
    IMAGE       BLOB,
    PRIMARY KEY(CODE)
);
CREATE UNIQUE INDEX IX_PRODUCT_CATEGORY ON PRODUCT(CATEGORY, CODE);

CREATE TABLE CATEGORY (
    NAME          TEXT PRIMARY KEY,
    DISPLAY_ORDER INTEGER
);

CREATE TABLE TABLE_GROUP (
    NAME          TEXT PRIMARY KEY,
    DISPLAY_ORDER INTEGER
);

CREATE TABLE TABLE_INFO (
    CODE              TEXT PRIMARY KEY,
    NAME              TEXT,
    TABLE_GROUP       TEXT,
    SLAVE_DEVICE_NAME TEXT
);

CREATE TABLE SALE (
    ORDER_CODE        TEXT PRIMARY KEY,
    TABLE_CODE        TEXT,
    SALE_AMOUNT       REAL,
    MEMO              TEXT,
    SALE_DTIME        INTEGER,
    DISCOUNT          REAL,
    CASH              REAL,
    CARD              REAL,
    PAY_INFO          TEXT,
    PAY_DTIME         INTEGER,
    ORDER_DEVICE_NAME TEXT,
    ORIGIN_ORDER_CODE TEXT,
    STATUS            INTEGER,
    STATUS_DTIME      INTEGER
);

CREATE TABLE SALE_PRODUCT (
    ORDER_CODE   TEXT,
    SEQ          INTEGER,
    PRODUCT_CODE TEXT,
    PRODUCT_NAME TEXT,
    PRICE        REAL,
    OPTION_PRICE REAL,
    OPTION_INFO  TEXT,
    QUANTITY     INTEGER,
    PRIMARY KEY(ORDER_CODE, SEQ)
);
