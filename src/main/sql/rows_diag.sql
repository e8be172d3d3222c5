-- Rows of the self-diagnostic (-2541, -2542, -2527, -2519, -2330, -310, -309, -2368), power supply (-2447,
-- -2560, -2469), onboard clock (-282, -2525), accelerometer (-2381, -4077, -2289) and the command PGNs -2456 / -2445.
-- Ids used here: measure_spn, slots, slot_value lists and spec_value_type 2101-2199 (specifier group 21);
-- pgn_spn 21001-21999. SPNs 959-964 are also read by the GNSS time (-2539): same scaling there.

INSERT INTO measure_spn(id,measure_en,measure_ru) VALUES
 (2101,'s','с'),
 (2102,'V','В'),
 (2103,'h','ч'),
 (2104,'m/s²','м/с²'),
 (2105,'°','°'),
 (2106,'min','мин'),
 (2107,'°/s','°/с');

INSERT INTO slots(id,id_measure,min,max,factor,"offset",length,type,data_type) VALUES
 (2101,0,0,0,1,0,128,'',0),                          -- 16-byte text
 (2102,0,0,0,1,0,64,'',0),                           -- 8-byte text
 (2103,0,0,4211081215,1,0,32,'',2),                  -- date, seconds since 1970-01-01 UTC
 (2104,0,0,253,1,0,8,'',2),                          -- unit address
 (2105,2101,0,4211081215,1,0,32,'',2),               -- time counter, seconds
 (2106,0,0,4211081215,1,0,32,'',2),                  -- event counter
 (2107,0,0,4294967295,1,0,32,'',2),                  -- password, one digit per byte
 (2108,0,0,4,1,0,2,'Bit Field',2),                   -- 2-bit enumeration 0..3
 (2109,2103,0,4211081215,1,0,32,'',2),               -- reset interval, hours
 (2110,0,0,1023,1,0,16,'',2),                        -- output interface bit mask
 (2111,2102,0,64.2555,0.001,0,16,'',3),              -- voltage, 1 mV/bit
 (2112,0,0,6,1,0,8,'Bit Field',2),                   -- power supply status 0..5
 (2113,2102,0,100,0.1,0,16,'',3),                    -- nominal voltage, 0.1 V/bit
 (2114,0,0,250,1,0,8,'',2),                          -- level ratio in hundredths of the nominal voltage
 (2115,2101,0,250,1,0,8,'',2),                       -- time limit, seconds
 (2116,2101,0,62.5,0.25,0,8,'',3),                   -- seconds, 0.25 s/bit
 (2117,2106,0,59,1,0,8,'',2),                        -- minutes
 (2118,2103,0,23,1,0,8,'',2),                        -- hours
 (2119,0,1,12,1,0,8,'',2),                           -- month
 (2120,0,0.25,31.75,0.25,0,8,'',3),                  -- day, 0.25 day/bit
 (2121,0,1985,2235,1,1985,8,'',2),                   -- year, offset 1985
 (2122,2106,-125,125,1,-125,8,'',2),                 -- local minute offset, offset -125
 (2123,2103,-125,125,1,-125,8,'',2),                 -- local hour offset, offset -125
 (2124,2103,0,8760.005,0.01,0,32,'',3),              -- GNSS time sync period, 0.01 h/bit
 (2125,2104,-320,322.555,0.01,-320,16,'',3),         -- acceleration, 0.01 m/s2/bit, offset -320
 (2126,2104,0,642.555,0.01,0,16,'',3),               -- acceleration module
 (2127,2105,-250,252.5,0.0078125,-250,16,'',3),      -- angle, 1/128 deg/bit, offset -250
 (2128,2107,-250,252.5,0.0078125,-250,16,'',3),      -- angle rate, 1/128 deg/s/bit, offset -250
 (2129,2104,0,25,0.1,0,8,'',3);                      -- motion sensitivity, 0.1 m/s2/bit

INSERT INTO spn(number,id_slot,name_en,name_ru,name_en_short) VALUES
 (521123,2101,'Product line','Линейка продукции',NULL),
 (521344,2101,'Brand','Марка',NULL),
 (521345,2101,'Model','Модель',NULL),
 (521120,2101,'Serial number','Серийный номер',NULL),
 (521121,2102,'Firmware version','Версия ПО',NULL),
 (521125,2103,'Manufacturing date','Дата изготовления',NULL),
 (521188,2104,'Unit address','Адрес блока',NULL),
 (521116,2105,'Operating time','Время работы',NULL),
 (521118,2106,'Reset count','Количество перезапусков',NULL),
 (521119,2106,'Power-off count','Количество отключений питания',NULL),
 (521122,2102,'Bootloader version','Версия загрузчика',NULL),
 (521593,2107,'Password','Пароль',NULL),
 (521272,2108,'Periodic reset','Периодический перезапуск',NULL),
 (521273,2109,'Reset interval','Интервал перезапуска',NULL),
 (521438,2110,'Output interfaces','Выходные интерфейсы',NULL),
 (521055,2111,'Supply voltage','Напряжение питания',NULL),
 (521056,2112,'Power supply status','Состояние питания',NULL),
 (521076,2108,'Supply presence','Наличие питания',NULL),
 (521170,2105,'Engine starter operating time','Время работы стартера',NULL),
 (521171,2105,'Engine operating time','Время работы двигателя',NULL),
 (521172,2105,'Operating time on battery','Время работы от батареи',NULL),
 (521173,2105,'Operating time on vehicle supply','Время работы от бортовой сети',NULL),
 (521075,2113,'Nominal battery voltage','Номинальное напряжение батареи',NULL),
 (521063,2114,'High voltage level','Уровень высокого напряжения',NULL),
 (521064,2114,'Generator voltage level','Уровень напряжения генератора',NULL),
 (521065,2114,'Engine starter voltage level','Уровень напряжения при пуске двигателя',NULL),
 (521067,2114,'Low voltage level','Уровень низкого напряжения',NULL),
 (521068,2114,'Battery off level','Уровень отключения батареи',NULL),
 (521074,2115,'Engine starter work time limit','Предельное время работы стартера',NULL),
 (959,2116,'Seconds','Секунды',NULL),
 (960,2117,'Minutes','Минуты',NULL),
 (961,2118,'Hours','Часы',NULL),
 (963,2119,'Month','Месяц',NULL),
 (962,2120,'Day','День',NULL),
 (964,2121,'Year','Год',NULL),
 (1601,2122,'Local minute offset','Местное смещение, минуты',NULL),
 (1602,2123,'Local hour offset','Местное смещение, часы',NULL),
 (521350,2108,'Automatic daylight saving time','Автоматический переход на летнее время',NULL),
 (521351,2108,'Hemisphere','Полушарие',NULL),
 (521353,2124,'GNSS time synchronisation period','Период синхронизации времени по GNSS',NULL),
 (5347,2125,'X axis. Lateral acceleration','Ось X. Поперечное ускорение',NULL),
 (5348,2125,'Y axis. Longitudinal acceleration','Ось Y. Продольное ускорение',NULL),
 (5349,2125,'Z axis. Vertical acceleration','Ось Z. Вертикальное ускорение',NULL),
 (5350,2108,'X axis acceleration quality','Качество ускорения по оси X',NULL),
 (5351,2108,'Y axis acceleration quality','Качество ускорения по оси Y',NULL),
 (5352,2108,'Z axis acceleration quality','Качество ускорения по оси Z',NULL),
 (1611,2108,'Motion','Движение',NULL),
 (521384,2126,'Acceleration module','Модуль ускорения',NULL),
 (3318,2127,'X axis angle','Угол по оси X',NULL),
 (3319,2127,'Y axis angle','Угол по оси Y',NULL),
 (3322,2128,'X axis angle rate','Скорость изменения угла по оси X',NULL),
 (3323,2108,'X axis angle quality','Качество угла по оси X',NULL),
 (3324,2108,'Y axis angle quality','Качество угла по оси Y',NULL),
 (521341,2129,'Motion sensitivity','Чувствительность к движению',NULL);

INSERT INTO slot_value_detail(spn_number,id_slot_list) VALUES
 (521272,2101),(521350,2101),(521351,2102),(521438,2103),(521056,2104),(521076,2105),
 (5350,2106),(5351,2106),(5352,2106),(3323,2106),(3324,2106),(1611,2107);
INSERT INTO slot_value(list_id,value,text_en,text_ru) VALUES
 (2101,0,'Off','Выкл'),(2101,1,'On','Вкл'),(2101,2,'Error','Ошибка'),(2101,3,'Not available','Нет данных'),
 (2102,0,'North','Северное'),(2102,1,'South','Южное'),(2102,2,'Error','Ошибка'),(2102,3,'Not available','Нет данных'),
 (2103,0,'Internal GSM modem','Встроенный GSM-модем'),(2103,1,'RS-232','RS-232'),(2103,2,'RS-485','RS-485'),
 (2103,4,'CAN','CAN'),(2103,8,'K-Line','K-Line'),(2103,16,'Analogue output','Аналоговый выход'),
 (2103,32,'Frequency output','Частотный выход'),(2103,64,'Discrete output','Дискретный выход'),
 (2103,128,'Bluetooth','Bluetooth'),(2103,256,'USB','USB'),
 (2104,0,'Normal','Норма'),(2104,1,'Generator running','Работа генератора'),(2104,2,'High voltage','Высокое напряжение'),
 (2104,3,'Low voltage','Низкое напряжение'),(2104,4,'Engine starting','Пуск двигателя'),
 (2104,5,'Battery disconnected','Батарея отключена'),
 (2105,0,'Absent','Нет'),(2105,1,'Present','Есть'),(2105,2,'Not available','Нет данных'),
 (2106,0,'Fully functional','Исправно'),(2106,1,'Degraded','Ухудшено'),(2106,2,'Error','Ошибка'),
 (2106,3,'Not available','Нет данных'),
 (2107,0,'No motion','Нет движения'),(2107,1,'Moving','Движение'),(2107,2,'Error','Ошибка'),
 (2107,3,'Not available','Нет данных');

INSERT INTO spec_value_type(id,id_spec,value,name_en,name_ru) VALUES
 (2101,21,1,'on battery','от батареи'),
 (2102,21,2,'average','среднее');

INSERT INTO pgn(number,name_en,name_ru) VALUES
 (62995,'Unit passport','Паспорт блока'),
 (62994,'Unit work counters','Счётчики работы блока'),
 (63009,'Bootloader','Загрузчик'),
 (63017,'Passwords','Пароли'),
 (63206,'Unit reset','Перезапуск блока'),
 (65226,'Active fault codes','Активные коды неисправностей'),
 (65227,'Previously active fault codes','Ранее активные коды неисправностей'),
 (63168,'Output interfaces of the unit','Выходные интерфейсы блока'),
 (63089,'Vehicle power supply status','Состояние бортового питания'),
 (62976,'Power supply counters','Счётчики питания'),
 (63067,'Power supply levels','Уровни напряжения питания'),
 (65254,'Date and time','Дата и время'),
 (63011,'Time settings','Настройки времени'),
 (63155,'Accelerometer','Акселерометр'),
 (61459,'Tilt angles','Углы наклона'),
 (63247,'Movement detection','Обнаружение движения'),
 (63080,'Unit command','Команда блоку'),
 (63091,'Unit command answer','Ответ на команду');

-- One row per payload field in payload order (ascending id); DM1/DM2 and the command PGNs are decoded raw.
INSERT INTO pgn_spn(id,pgn_number,spn_number,spn_start_bit) VALUES
 (21001,62995,521123,0),(21002,62995,521344,128),(21003,62995,521345,256),(21004,62995,521120,384),
 (21005,62995,521121,512),(21006,62995,521125,576),(21007,62995,521188,608),
 (21011,62994,521116,0),(21012,62994,521116,32),(21013,62994,521118,64),(21014,62994,521119,96),
 (21021,63009,521122,0),
 (21031,63017,521593,0),(21032,63017,521593,32),(21033,63017,521593,64),(21034,63017,521593,96),
 (21041,63206,521272,0),(21042,63206,524004,2),(21043,63206,521273,8),(21044,63206,524006,40),
 (21051,63168,521438,0),(21052,63168,524005,16),(21053,63168,524008,32),
 (21061,63089,521055,0),(21062,63089,521055,16),(21063,63089,521056,32),(21064,63089,521076,40),
 (21065,63089,524004,42),(21066,63089,524005,48),
 (21071,62976,521170,0),(21072,62976,521171,32),(21073,62976,521172,64),(21074,62976,521173,96),
 (21081,63067,521075,0),(21082,63067,521063,16),(21083,63067,521064,24),(21084,63067,521065,32),
 (21085,63067,521067,40),(21086,63067,521068,48),(21087,63067,521074,56),
 (21091,65254,959,0),(21092,65254,960,8),(21093,65254,961,16),(21094,65254,963,24),
 (21095,65254,962,32),(21096,65254,964,40),(21097,65254,1601,48),(21098,65254,1602,56),
 (21101,63011,521350,0),(21102,63011,521351,2),(21103,63011,524003,4),(21104,63011,521353,8),
 (21105,63011,1601,40),(21106,63011,1602,48),(21107,63011,524000,56),
 (21111,63155,5347,0),(21112,63155,5348,16),(21113,63155,5349,32),(21114,63155,5347,48),
 (21115,63155,5348,64),(21116,63155,5349,80),(21117,63155,5350,96),(21118,63155,5351,98),
 (21119,63155,5352,100),(21120,63155,1611,102),(21121,63155,521384,104),(21122,63155,524000,120),
 (21131,61459,3318,0),(21132,61459,3319,16),(21133,61459,3322,32),(21134,61459,3323,48),
 (21135,61459,3324,50),(21136,61459,524003,52),(21137,61459,524000,56),
 (21141,63247,521341,0),(21142,63247,524006,8),(21143,63247,524008,32);

-- Specifiers: the second operating time of -2542 is the time on battery, the second voltage of -2447 the average.
INSERT INTO spn_svt_detail(id_pgn_spn,id_svt) VALUES (21012,2101),(21062,2102);
