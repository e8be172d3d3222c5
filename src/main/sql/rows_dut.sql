-- Rows of the fuel level sensor (Fr_DUT) and fuel consumption sum (Fr_KFT) PGNs and their SPNs.
-- Ids used here: measure_spn 3101-3199, slots 3101-3199, pgn_spn 31001-31999, spec_value_type 3101-3199
-- (specifier groups 31-33), slot_value lists 3101-3199.

INSERT INTO measure_spn(id,measure_en,measure_ru) VALUES
 (3101,'mm','мм'),
 (3102,'l','л'),
 (3103,'%','%'),
 (3104,'Hz','Гц'),
 (3105,'°C','°C'),
 (3106,'s','с'),
 (3107,'%/°C','%/°C'),
 (3108,'kPa','кПа'),
 (3109,'°','°');

INSERT INTO slots(id,id_measure,min,max,factor,"offset",length,type,data_type) VALUES
 (3101,3101,0,6425.55,0.1,0,16,'',3),            -- level, 0.1 mm
 (3102,3102,0,6425.55,0.1,0,16,'',3),            -- volume, 0.1 l
 (3103,3103,0,100.2,0.4,0,8,'',3),               -- fuel level, 0.4 %
 (3104,3104,0,4211081,0.001,0,32,'',3),          -- frequency, 0.001 Hz
 (3105,3105,-273,1734.9,0.03125,-273,16,'',3),   -- temperature, 1/32 °C, offset -273
 (3106,0,0,64254,1,0,16,'',2),                   -- level in conventional units
 (3107,3107,-3,3,0.001,-3,16,'',3),              -- temperature correction coefficient
 (3108,3106,0,64254,1,0,16,'',2),                -- filtering interval, s
 (3109,3101,0,64254,1,0,16,'',2),                -- sensor length, 1 mm
 (3110,0,0,3,1,0,2,'Bit Field',2),               -- 2-bit off/on flag
 (3111,0,0,4294967.3,0.001,0,32,'',3),           -- permittivity, 0.001
 (3112,0,0,255,1,0,8,'',2),                      -- 8-bit integer
 (3113,0,0,0,1,0,128,'',0),                      -- 16-byte text
 (3114,3108,0,500,2,0,8,'',2),                   -- 8-bit pressure, 2 kPa
 (3115,3108,0,125,0.5,0,8,'',3),                 -- 8-bit pressure, 0.5 kPa
 (3116,0,0,1,1,0,1,'Bit Field',2),               -- 1-bit summed flag
 (3117,0,0,2,1,0,1,'Bit Field',2),               -- labels of the summed flag
 (3118,3102,0,64254,1,0,16,'',2),                -- 16-bit litres
 (3119,3109,0,90,1,0,16,'',2);                   -- 16-bit angle, degrees

INSERT INTO spn(number,id_slot,name_en,name_ru,name_en_short) VALUES
 (521023,3101,'Fuel tank level','Уровень в баке','Tank level'),
 (521024,3102,'Fuel volume','Объём топлива','Fuel volume'),
 (96,3103,'Fuel level','Уровень топлива','Fuel level'),
 (521440,3104,'Sensor frequency','Частота датчика','Frequency'),
 (521443,3104,'Frequency of the 3rd electrode','Частота третьего электрода','Frequency 3rd el.'),
 (521442,3105,'Fuel temperature','Температура топлива','Fuel temp.'),
 (521448,3106,'Fuel level, conventional units','Уровень топлива, условные единицы','Level c.u.'),
 (521433,3107,'Temperature correction coefficient','Коэффициент термокоррекции',NULL),
 (521444,3108,'Filtering interval','Интервал фильтрации',NULL),
 (521093,3109,'Sensor length','Длина датчика',NULL),
 (521311,3110,'Temperature correction','Термокоррекция',NULL),
 (521312,3110,'Fuel type correction','Коррекция по типу топлива',NULL),
 (521349,3110,'Fuel temperature measurement','Измерение температуры топлива',NULL),
 (521464,3111,'Permittivity','Диэлектрическая проницаемость','Permittivity'),
 (521465,3112,'Fuel type active','Тип топлива активен',NULL),
 (521466,3113,'Fuel type name','Название типа топлива',NULL),
 (521467,3112,'Detected fuel types','Обнаруженные типы топлива','Fuel types'),
 (80,3103,'Washer fluid level','Уровень омывающей жидкости',NULL),
 (95,3114,'Fuel filter differential pressure','Перепад давления на топливном фильтре',NULL),
 (99,3115,'Engine oil filter differential pressure','Перепад давления на масляном фильтре',NULL),
 (169,3105,'Cargo ambient temperature','Температура в грузовом отсеке',NULL),
 (38,3103,'Fuel level 2','Уровень топлива 2',NULL),
 (521259,3116,'Tanks summed','Суммируемые баки',NULL),
 (521260,3117,'Summed','Суммируется',NULL),
 (521030,3118,'Fuelling and discharge threshold','Порог заправки и слива',NULL),
 (521031,3110,'Fuelling and discharge detection','Обнаружение заправок и сливов',NULL),
 (521423,3118,'Minimum fuelling dose','Минимальная доза заправки',NULL),
 (521426,3119,'Minimum tilt angle','Минимальный угол наклона',NULL);

INSERT INTO slot_value_detail(spn_number,id_slot_list) VALUES
 (521311,3101),(521312,3101),(521349,3101),(521031,3101),(521260,3102);
INSERT INTO slot_value(list_id,value,text_en,text_ru) VALUES
 (3101,0,'Off','Выкл'),(3101,1,'On','Вкл'),
 (3102,0,'No','Нет'),(3102,1,'Yes','Да');

INSERT INTO pgn(number,name_en,name_ru) VALUES
 (62982,'Fuel tank level and volume','Уровень и объём топлива в баке'),
 (63087,'Fuel tank level and volume, unfiltered','Уровень и объём топлива в баке без фильтрации'),
 (63156,'Fuel level in conventional units','Уровень топлива в условных единицах'),
 (63076,'Sensor calibration','Калибровка датчика'),
 (63074,'3rd electrode calibration','Калибровка третьего электрода'),
 (63029,'Fuel level sensor settings','Настройки датчика уровня топлива'),
 (63036,'Calibration table','Тарировочная таблица'),
 (63291,'Fuel type settings','Настройки типов топлива'),
 (63292,'Fuel type','Тип топлива'),
 (63212,'Fuel temperature measurement settings','Настройки измерения температуры топлива'),
 (63489,'Fuel level sensor test','Тест датчика уровня топлива'),
 (65276,'Dash display','Приборная панель'),
 (63152,'Summed fuel volume','Суммарный объём топлива'),
 (63149,'Fuel volume summation settings','Настройки суммирования объёма'),
 (63103,'Fuelling and discharge settings','Настройки заправок и сливов'),
 (63268,'Fuelling and discharge settings 2','Настройки заправок и сливов 2');

INSERT INTO pgn_spn(id,pgn_number,spn_number,spn_start_bit) VALUES
 -- -2554 DUT_LEVEL_VOLUME_FUEL_TANK, 8 bytes
 (31001,62982,521023,0),(31002,62982,521024,16),(31003,62982,96,32),(31004,62982,524006,40),
 -- -2449 DUT_LEVEL_VOLUME_FUEL_TANK_NF, 8 bytes
 (31011,63087,521023,0),(31012,63087,521024,16),(31013,63087,96,32),(31014,63087,524006,40),
 -- -2380 DUT_LEVEL_YE, 8 bytes
 (31021,63156,521448,0),(31022,63156,524005,16),(31023,63156,524008,32),
 -- -2460 DUT_CALIBR, 8 bytes: empty and full frequency
 (31031,63076,521440,0),(31032,63076,521440,32),
 -- -2462 DUT_CALIBR3, 8 bytes: empty and full frequency of the 3rd electrode
 (31041,63074,521443,0),(31042,63074,521443,32),
 -- -2507 DUT_SETTINGS_BASE, 8 bytes
 (31051,63029,521433,0),(31052,63029,521444,16),(31053,63029,521093,32),(31054,63029,521311,48),
 (31055,63029,521312,50),(31056,63029,524003,52),(31057,63029,524000,56),
 -- -2245 DUT_EP_RANGE, 141 bytes: 5 min, 5 max, 5 active, 2 calibration values, 5 names, 8 kept
 (31061,63291,521464,0),(31062,63291,521464,32),(31063,63291,521464,64),(31064,63291,521464,96),
 (31065,63291,521464,128),(31066,63291,521464,160),(31067,63291,521464,192),(31068,63291,521464,224),
 (31069,63291,521464,256),(31070,63291,521464,288),(31071,63291,521465,320),(31072,63291,521465,328),
 (31073,63291,521465,336),(31074,63291,521465,344),(31075,63291,521465,352),(31076,63291,524008,360),
 (31077,63291,524008,392),(31078,63291,521466,424),(31079,63291,521466,552),(31080,63291,521466,680),
 (31081,63291,521466,808),(31082,63291,521466,936),(31083,63291,524007,1064),
 -- -2244 DUT_TYPE_OF_FUEL, 8 bytes: fuel type mask, permittivity
 (31091,63292,521467,0),(31092,63292,521464,8),(31093,63292,524006,40),
 -- -2324 TEMPERATURE_3EL_SETTING, 8 bytes: flag, timeout, kept
 (31101,63212,521349,0),(31102,63212,524004,2),(31103,63212,524008,8),(31104,63212,524006,40),
 -- -2047 TEST_DUT, 12 bytes
 (31111,63489,521440,0),(31112,63489,521443,32),(31113,63489,521442,64),(31114,63489,521023,80),
 -- -260 DUT_DASHBOARD, 8 bytes
 (31121,65276,80,0),(31122,65276,96,8),(31123,65276,95,16),(31124,65276,99,24),(31125,65276,169,32),
 (31126,65276,38,48),(31127,65276,524000,56),
 -- -2384 KFT_SUM_VOL, 8 bytes
 (31131,63152,521024,0),(31132,63152,524005,16),(31133,63152,524008,32),
 -- -2387 KFT_SUM_CFG, 8 bytes: one bit per tank, master flag, kept
 (31141,63149,521259,0),(31142,63149,521259,1),(31143,63149,521259,2),(31144,63149,521259,3),
 (31145,63149,521259,4),(31146,63149,521259,5),(31147,63149,521259,6),(31148,63149,521259,7),
 (31149,63149,524000,8),(31150,63149,524008,16),(31151,63149,524005,48),
 -- -2433 CFG_FUELLING, 8 bytes: window, threshold, detection flag, kept
 (31161,63103,524005,0),(31162,63103,521030,16),(31163,63103,521031,32),(31164,63103,524004,34),
 (31165,63103,524006,40),
 -- -2268 CFG_FUELLING2, 18 bytes: discharge flow, fuelling flow, minimum dose, pitch, roll, angle, kept
 (31171,63268,524005,0),(31172,63268,524005,16),(31173,63268,521423,32),(31174,63268,524005,48),
 (31175,63268,524005,64),(31176,63268,521426,80),(31177,63268,524008,96),(31178,63268,524005,128);

INSERT INTO spec_value_type(id,id_spec,value,name_en,name_ru) VALUES
 (3101,31,0,'empty','пустой'),(3102,31,1,'full','полный'),
 (3103,32,0,'sum','сумма'),
 (3111,33,1,'Tank 1','Бак 1'),(3112,33,2,'Tank 2','Бак 2'),(3113,33,3,'Tank 3','Бак 3'),(3114,33,4,'Tank 4','Бак 4'),
 (3115,33,5,'Tank 5','Бак 5'),(3116,33,6,'Tank 6','Бак 6'),(3117,33,7,'Tank 7','Бак 7'),(3118,33,8,'Tank 8','Бак 8');
INSERT INTO spn_svt_detail(id_pgn_spn,id_svt) VALUES
 (31031,3101),(31032,3102),(31041,3101),(31042,3102),(31131,3103),
 (31141,3111),(31142,3112),(31143,3113),(31144,3114),(31145,3115),(31146,3116),(31147,3117),(31148,3118);
