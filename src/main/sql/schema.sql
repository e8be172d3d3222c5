-- Schema of the asset S6_v1.db (read through database/DBHelper, DBManager and DBParameters).
-- No android_metadata table: DBHelper opens the copy with NO_LOCALIZED_COLLATORS.
CREATE TABLE pgn (
    number      INTEGER NOT NULL,          -- PGN key (unsigned 16-bit), e.g. 63011 for (short)-2525
    name_en     TEXT    NOT NULL,
    name_ru     TEXT
);
CREATE TABLE pgn_spn (
    id            INTEGER PRIMARY KEY,     -- referenced by spn_svt_detail.id_pgn_spn; ascending id = row order
    pgn_number    INTEGER NOT NULL,        -- = pgn.number
    spn_number    INTEGER NOT NULL,        -- = spn.number (a number missing there reads as "--")
    spn_start_bit INTEGER NOT NULL         -- bit offset in the payload, bit 0 = least significant bit of byte 0
);
CREATE TABLE spn (
    number        INTEGER NOT NULL,
    id_slot       INTEGER NOT NULL,        -- = slots.id
    name_en       TEXT    NOT NULL,
    name_ru       TEXT,
    name_en_short TEXT                     -- read only by getSpnShortNameEn (report-format text)
);
CREATE TABLE slots (
    id          INTEGER PRIMARY KEY,
    id_measure  INTEGER NOT NULL,          -- = measure_spn.id (a missing row means "no unit")
    min         REAL    NOT NULL,          -- physical (scaled) units
    max         REAL    NOT NULL,          -- physical (scaled) units
    factor      REAL    NOT NULL,          -- never 0
    "offset"    REAL    NOT NULL,          -- SQLite accepts the unquoted name in the SELECT
    length      INTEGER NOT NULL,          -- bits
    type        TEXT    NOT NULL DEFAULT '', -- 'Bit Field' or anything else; never NULL
    data_type   INTEGER NOT NULL           -- 0 ASCII, 1 ASCII fixed, 2 integer, 3 floating
);
CREATE TABLE measure_spn (
    id          INTEGER PRIMARY KEY,
    measure_en  TEXT,                      -- '-' = no unit
    measure_ru  TEXT
);
CREATE TABLE slot_value_detail (
    spn_number    INTEGER NOT NULL,
    id_slot_list  INTEGER NOT NULL         -- = slot_value.list_id
);
CREATE TABLE slot_value (
    list_id  INTEGER NOT NULL,
    value    INTEGER NOT NULL,
    text_en  TEXT    NOT NULL,
    text_ru  TEXT
);
CREATE TABLE spn_svt_detail (
    id_pgn_spn  INTEGER NOT NULL,          -- = pgn_spn.id
    id_svt      INTEGER NOT NULL           -- = spec_value_type.id
);
CREATE TABLE spec_value_type (
    id       INTEGER PRIMARY KEY,
    id_spec  INTEGER NOT NULL,             -- specifier group, 0..127 (255 = "none")
    value    INTEGER NOT NULL,             -- value in the group, 0..127
    name_en  TEXT    NOT NULL,
    name_ru  TEXT    NOT NULL              -- no English fallback in getSpecifierName
);
CREATE TABLE event (
    spn_event  INTEGER NOT NULL            -- spn.number of an event SPN
);
CREATE TABLE event_spn_detail (
    id         INTEGER PRIMARY KEY,        -- order of the data SPNs of one event
    spn_event  INTEGER NOT NULL,
    spn        INTEGER NOT NULL            -- data SPN recorded with the event
);
CREATE TABLE event_sd_spec (
    id_event_sd  INTEGER NOT NULL,         -- = event_spn_detail.id
    id_svt       INTEGER NOT NULL          -- = spec_value_type.id
);
CREATE TABLE tc_sid (
    value    INTEGER NOT NULL,             -- SID (the SPN field of a DTC)
    name_en  TEXT,
    name_ru  TEXT
);
CREATE TABLE functional_modules (
    id      INTEGER PRIMARY KEY,           -- start at 1, never 0
    number  INTEGER NOT NULL               -- FM number, MyConst.Const.FMNumber: 1,3,8,10,11,22,27,28,31,35,38
);
CREATE TABLE event_fm (
    id_fm     INTEGER NOT NULL,            -- = functional_modules.id
    id_event  INTEGER NOT NULL             -- spn.number of an event SPN
);
CREATE INDEX i_pgn_spn_pgn ON pgn_spn(pgn_number);
CREATE INDEX i_spn_number  ON spn(number);
CREATE INDEX i_svd_spn     ON slot_value_detail(spn_number);
CREATE INDEX i_sv_list     ON slot_value(list_id);
CREATE INDEX i_svt_pgn_spn ON spn_svt_detail(id_pgn_spn);
