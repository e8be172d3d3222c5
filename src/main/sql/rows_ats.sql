-- Rows of the ATS unit screen (Fr_ATS): PGNs -2243, -2282, -2239, -2388, -2377; SPNs 521033, 183, 521641.
-- Ids used here: slots, measure_spn, slot_value lists and pgn_spn 8101-8199.
-- Also read by Fr_ATS but written elsewhere: SPNs 521023, 521024 (rows_dut.sql); 521123, 521345, 521120,
-- 521121, 521188 (passport, rows_diag.sql); PGNs -2460, -2507, -2500, -2449, -2047 (rows_dut.sql); reserved SPNs.

INSERT INTO measure_spn(id,measure_en,measure_ru) VALUES
 (8101,'l','л'),
 (8102,'l/h','л/ч');

INSERT INTO slots(id,id_measure,min,max,factor,"offset",length,type,data_type) VALUES
 (8101,8101,0,6425.55,0.1,0,16,'',3),                                  -- tank volume, 0.1 l/bit
 (8102,8102,-21474836.47,20635975.68,0.01,-21474836.47,32,'',3),       -- fuel rate, 0.01 l/h/bit, offset 2^31-1
 (8103,0,0,2,1,0,2,'Bit Field',2);                                      -- tar mode 0/1

INSERT INTO spn(number,id_slot,name_en,name_ru,name_en_short) VALUES
 (521033,8101,'Tank volume','Объём бака',NULL),
 (183,8102,'Fuel rate','Расход топлива',NULL),
 (521641,8103,'Tarring mode','Режим тарировки',NULL);

INSERT INTO slot_value_detail(spn_number,id_slot_list) VALUES (521641,8101);
INSERT INTO slot_value(list_id,value,text_en,text_ru) VALUES
 (8101,0,'Automatic','Автоматический'),
 (8101,1,'Semiautomatic','Полуавтоматический');

INSERT INTO pgn(number,name_en,name_ru) VALUES
 (63293,'ATS status','Состояние установки тарировки'),
 (63254,'Connected sensor','Подключённый датчик'),
 (63297,'ATS calibration table','Тарировочная таблица установки'),
 (63148,'Tank volume','Объём бака'),
 (63159,'Fuel flow parameters','Параметры расхода топлива');

-- -2243: level, volume, tank volume; byte 6 status mask and byte 7 mode/tar type are read raw.
-- -2282: byte 0 flag, product line, model, serial number, firmware version, address, 2 bytes reserved.
-- -2388: 4 bytes reserved, tank volume.  -2377: fuel rate, 4 bytes reserved.  -2239: not decoded by rows.
INSERT INTO pgn_spn(id,pgn_number,spn_number,spn_start_bit) VALUES
 (8101,63293,521023,0),(8102,63293,521024,16),(8103,63293,521033,32),(8104,63293,524000,48),(8105,63293,524000,56),
 (8111,63254,524000,0),(8112,63254,521123,8),(8113,63254,521345,136),(8114,63254,521120,264),
 (8115,63254,521121,392),(8116,63254,521188,456),(8117,63254,524005,464),
 (8121,63148,524008,0),(8122,63148,521033,32),
 (8131,63159,183,0),(8132,63159,524008,32);
