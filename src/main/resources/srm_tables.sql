-- Tables read and written by SrmCategoryEffectDataUpgradeService (only the columns it uses)
CREATE TABLE IF NOT EXISTS t_pur_supcategory (fid BIGINT PRIMARY KEY, fmaterial BIGINT, fcategoryid BIGINT, fsupplierid BIGINT, forgid BIGINT, fmodifytime TIMESTAMP, feffectdate TIMESTAMP, fexpirydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pur_aptitude (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fauditstatus VARCHAR(1), fhasapprove VARCHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_pur_aptitude_A (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pur_aptitudeentry (FEntryID BIGINT PRIMARY KEY, fid BIGINT, feffectdate TIMESTAMP, fexpirydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pur_approve (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fauditstatus VARCHAR(1), faptitudenoid BIGINT);
CREATE TABLE IF NOT EXISTS t_pur_approveentry (FEntryID BIGINT PRIMARY KEY, fid BIGINT, feffectdate TIMESTAMP, fexpirydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pur_categorychg (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fauditstatus VARCHAR(1), fsupplierid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_pur_categorychg_A (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pur_categorychgentry (FEntryID BIGINT PRIMARY KEY, fid BIGINT, fmaterial BIGINT, fcategoryid BIGINT, fsupcategoryid BIGINT DEFAULT 0, feffectdate TIMESTAMP, fexpirydate TIMESTAMP);
