-- Stand-in for the vendor database's network catalog, sequence and spatial operators, for an
-- embedded H2 database in its compatibility mode for the vendor's database, e.g.
--   jdbc:h2:mem:roads;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:h2/setup.sql'\;RUNSCRIPT FROM 'classpath:h2/sample_network.sql'
-- Every statement may run again on a database that has it already (H2 runs INIT per connection).
-- Geometry columns are JAVA_OBJECT and hold oracle.spatial.geometry.SdoGeometryStruct values.

CREATE TABLE IF NOT EXISTS USER_SDO_NETWORK_METADATA (
  NETWORK               VARCHAR2(24)   NOT NULL PRIMARY KEY,
  NETWORK_CATEGORY      VARCHAR2(12),
  GEOMETRY_TYPE         VARCHAR2(24),
  NODE_TABLE_NAME       VARCHAR2(128)  NOT NULL,
  NODE_GEOM_COLUMN      VARCHAR2(128),
  NODE_COST_COLUMN      VARCHAR2(1024),
  LINK_TABLE_NAME       VARCHAR2(128)  NOT NULL,
  LINK_GEOM_COLUMN      VARCHAR2(128),
  LINK_DIRECTION        VARCHAR2(12),
  LINK_COST_COLUMN      VARCHAR2(1024),
  PARTITION_TABLE_NAME  VARCHAR2(128)
);
CREATE OR REPLACE VIEW ALL_SDO_NETWORK_METADATA AS
  SELECT CAST(CURRENT_USER AS VARCHAR2(128)) AS OWNER, M.* FROM USER_SDO_NETWORK_METADATA M;
CREATE TABLE IF NOT EXISTS USER_SDO_NETWORK_USER_DATA (
  NETWORK VARCHAR2(24) NOT NULL, TABLE_TYPE VARCHAR2(12), DATA_NAME VARCHAR2(128),
  DATA_TYPE VARCHAR2(12), DATA_LENGTH NUMBER, CATEGORY_ID NUMBER);

CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE SEQUENCE IF NOT EXISTS MDSYS.SDO_NDM_ID_SEQ START WITH 1 INCREMENT BY 1;

CREATE TABLE IF NOT EXISTS SDO_ROUTER_DATA_VERSION (DATA_VERSION VARCHAR2(64));

CREATE ALIAS IF NOT EXISTS SDO_NN              FOR 'oracle.spatial.h2.SdoFunctions.sdoNn';
CREATE ALIAS IF NOT EXISTS SDO_WITHIN_DISTANCE FOR 'oracle.spatial.h2.SdoFunctions.sdoWithinDistance';
CREATE ALIAS IF NOT EXISTS SDO_RELATE          FOR 'oracle.spatial.h2.SdoFunctions.sdoRelate';
CREATE ALIAS IF NOT EXISTS SDO_FILTER          FOR 'oracle.spatial.h2.SdoFunctions.sdoFilter';
CREATE ALIAS IF NOT EXISTS SDO_ANYINTERACT     FOR 'oracle.spatial.h2.SdoFunctions.sdoAnyinteract';
CREATE ALIAS IF NOT EXISTS SDO_GEOMETRY        FOR 'oracle.spatial.h2.SdoFunctions.sdoGeometry';
CREATE ALIAS IF NOT EXISTS SDO_POINT_TYPE      FOR 'oracle.spatial.h2.SdoFunctions.sdoPointType';
CREATE ALIAS IF NOT EXISTS SDO_ELEM_INFO_ARRAY FOR 'oracle.spatial.h2.SdoFunctions.sdoElemInfoArray';
CREATE ALIAS IF NOT EXISTS SDO_ORDINATE_ARRAY  FOR 'oracle.spatial.h2.SdoFunctions.sdoOrdinateArray';
