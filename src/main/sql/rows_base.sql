-- Rows every screen shares: reserved SPNs, functional modules, SIDs of fault codes.
-- Ids used here: slots 9000-9008. Per-screen PGNs, SPNs and label lists are in the other rows_*.sql files.

-- Reserved fields (DB_S6.SPN.SPN_RESERVE_8 ... SPN_RESERVE_32): one number per width, never printed nor offered
-- as report signals. Wider gaps take several rows (48 = 32 + 16, 56 = 32 + 24, 128 = 2 x 64, ...).
INSERT INTO slots(id,id_measure,min,max,factor,"offset",length,type,data_type) VALUES
 (9000,0,0,255,1,0,8,'',2),
 (9001,0,0,1,1,0,1,'',2),
 (9002,0,0,3,1,0,2,'',2),
 (9003,0,0,15,1,0,4,'',2),
 (9004,0,0,63,1,0,6,'',2),
 (9005,0,0,65535,1,0,16,'',2),
 (9006,0,0,16777215,1,0,24,'',2),
 (9007,0,0,1.8446744073709552e19,1,0,64,'',2),
 (9008,0,0,4294967295,1,0,32,'',2);
INSERT INTO spn(number,id_slot,name_en,name_ru,name_en_short) VALUES
 (524000,9000,'Reserved (8 bits)','Резерв (8 бит)',NULL),
 (524001,9001,'Reserved (1 bit)','Резерв (1 бит)',NULL),
 (524002,9002,'Reserved (2 bits)','Резерв (2 бита)',NULL),
 (524003,9003,'Reserved (4 bits)','Резерв (4 бита)',NULL),
 (524004,9004,'Reserved (6 bits)','Резерв (6 бит)',NULL),
 (524005,9005,'Reserved (16 bits)','Резерв (16 бит)',NULL),
 (524006,9006,'Reserved (24 bits)','Резерв (24 бита)',NULL),
 (524007,9007,'Reserved (64 bits)','Резерв (64 бита)',NULL),
 (524008,9008,'Reserved (32 bits)','Резерв (32 бита)',NULL);

-- Functional modules (MyConst.Const.FMNumber), ids from 1 in the order of fmNumbers.
-- event_fm rows (the events each module offers) refer to these ids.
INSERT INTO functional_modules(id,number) VALUES
 (1,1),(2,3),(3,8),(4,10),(5,11),(6,22),(7,27),(8,28),(9,31),(10,35),(11,38);

-- SIDs of fault codes (DB_S6.SID).
INSERT INTO tc_sid(value,name_en,name_ru) VALUES
 (523000,'Fuel level sensor','Датчик уровня топлива'),
 (174,'Temperature sensor','Датчик температуры'),
 (523001,'Real-time clock','Часы реального времени'),
 (523002,'K-Line','K-Line'),
 (523003,'Fuel flow meter','Расходомер топлива'),
 (523004,'Backup battery','Резервная батарея'),
 (523005,'RS interface','Интерфейс RS'),
 (523006,'External memory','Внешняя память'),
 (523007,'FRAM','FRAM'),
 (2850,'GSM antenna','GSM-антенна'),
 (2851,'SIM PIN','PIN-код SIM'),
 (2852,'SIM card','SIM-карта'),
 (2853,'GPRS connection','GPRS-соединение'),
 (2854,'GSM modem','GSM-модем'),
 (2856,'GPRS upload','Передача данных GPRS'),
 (2857,'GPRS download','Приём данных GPRS'),
 (523008,'Fuel consumption meter','Счётчик расхода топлива'),
 (520192,'Analogue inputs','Аналоговые входы'),
 (1231,'CAN bus','Шина CAN'),
 (841,'GNSS receiver','Приёмник GNSS'),
 (7820,'GNSS antenna','GNSS-антенна');
