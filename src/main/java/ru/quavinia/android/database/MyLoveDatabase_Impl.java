/*
 * Implements the abstract database for a single table, sku_details, keyed by sku. createOpenHelper
 * gives a RoomOpenHelper delegate at schema version 14 to the configured SQLite open helper
 * factory. That helper calls createAllTables for a new file, onValidateSchema to compare the table
 * on disk with the expected columns, and onOpen to pass the database to the invalidation tracker
 * and to registered callbacks. clearAllTables empties the table and then compacts the file.
 */
package ru.quavinia.android.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MyLoveDatabase_Impl extends MyLoveDatabase{
  
  
 // Throws if called on the main thread. It deletes every row inside a transaction, then
 // checkpoints the write-ahead log and vacuums to shrink the file.
 public void clearAllTables(){
  super.assertNotMainThread();
  final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
  try {
   super.beginTransaction();
   _db.execSQL("DELETE FROM `sku_details`");
   super.setTransactionSuccessful();
  }finally{
   super.endTransaction();
   // The checkpoint and VACUUM sit in finally, so they run after the commit or rollback. VACUUM is
   // skipped while an outer transaction is still open, because SQLite refuses to vacuum inside
   // one.
   _db.query("PRAGMA wal_checkpoint(FULL)").close();
   if(!_db.inTransaction()){
    _db.execSQL("VACUUM");
   }
  }
 }
 
 protected InvalidationTracker createInvalidationTracker(){
  final HashMap<String,String> _shadowTablesMap=new HashMap<String,String>(0)
;
  final HashMap<String,Set<String>> _viewTables=new HashMap<String,Set<String>>(0)
;
  // Only sku_details is tracked, with no shadow tables or views, so observers are notified only of
  // changes to that table.
  return new InvalidationTracker(this,_shadowTablesMap,_viewTables, "sku_details");
 }
 
 protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration){
  // 14 is the schema version. If it differs from the stored version, a migration is needed, and
  // MyLoveDatabase's builder allows falling back to dropping and recreating the tables.
  final SupportSQLiteOpenHelper.Callback _openCallback=new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(14){
   public void createAllTables(SupportSQLiteDatabase _db){
    _db.execSQL("CREATE TABLE IF NOT EXISTS `sku_details` (`can_purchase` INTEGER NOT NULL, `sku` TEXT NOT NULL, `sku_type` TEXT, `price` TEXT, `title` TEXT, `description` TEXT, `original_json` TEXT, `type` TEXT, PRIMARY KEY(`sku`))");
    _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    // Row 42 of room_master_table stores the identity hash, so a later open can tell whether the
    // schema on disk matches this one.
    _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '28dda9e588c4ed5d3b3b6f17fd583912')");
   }
   
   public void dropAllTables(SupportSQLiteDatabase _db){
    _db.execSQL("DROP TABLE IF EXISTS `sku_details`");
    // Callbacks hear of a destructive migration only after the table has been dropped, so any
    // listener sees the data already gone.
    if(mCallbacks != null) {
     for(int _i=0,_size=mCallbacks.size();_i<_size;_i ++ ){
      mCallbacks.get(_i).onDestructiveMigration(_db);
     }
    }
   }
   
   public void onCreate(SupportSQLiteDatabase _db){
    if(mCallbacks != null) {
     for(int _i=0,_size=mCallbacks.size();_i<_size;_i ++ ){
      mCallbacks.get(_i).onCreate(_db);
     }
    }
   }
   
   public void onOpen(SupportSQLiteDatabase _db){
    // The open database is stored before the invalidation tracker is initialised on it and before
    // callbacks run, so both work on this instance.
    mDatabase=_db;
    internalInitInvalidationTracker(_db);
    if(mCallbacks != null) {
     for(int _i=0,_size=mCallbacks.size();_i<_size;_i ++ ){
      mCallbacks.get(_i).onOpen(_db);
     }
    }
   }
   
   public void onPreMigrate(SupportSQLiteDatabase _db){
    // Removes any full-text-search sync triggers before migrating. sku_details is a plain table.
    DBUtil.dropFtsSyncTriggers(_db);
   }
   
   public void onPostMigrate(SupportSQLiteDatabase _db){
   }
   
   public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db){
    // Expected columns: only can_purchase and sku are NOT NULL, and sku alone has primary-key
    // position 1, matching the CREATE statement above.
    final HashMap<String,TableInfo.Column> _columnsSkuDetails=new HashMap<String,TableInfo.Column>(8)
;
    _columnsSkuDetails.put("can_purchase",new TableInfo.Column("can_purchase","INTEGER",true,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("sku",new TableInfo.Column("sku","TEXT",true,1,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("sku_type",new TableInfo.Column("sku_type","TEXT",false,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("price",new TableInfo.Column("price","TEXT",false,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("title",new TableInfo.Column("title","TEXT",false,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("description",new TableInfo.Column("description","TEXT",false,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("original_json",new TableInfo.Column("original_json","TEXT",false,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    _columnsSkuDetails.put("type",new TableInfo.Column("type","TEXT",false,0,null,TableInfo.CREATED_FROM_ENTITY)
);
    final HashSet<TableInfo.ForeignKey> _foreignKeysSkuDetails=new HashSet<TableInfo.ForeignKey>(0)
;
    final HashSet<TableInfo.Index> _indicesSkuDetails=new HashSet<TableInfo.Index>(0)
;
    final TableInfo _infoSkuDetails=new TableInfo("sku_details",_columnsSkuDetails,_foreignKeysSkuDetails,_indicesSkuDetails)
;
    // Reads the live table's columns, foreign keys and indices. Any difference in type,
    // nullability or key position fails validation, and the message carries both descriptions.
    final TableInfo _existingSkuDetails=TableInfo.read(_db,"sku_details");
    if(!_infoSkuDetails.equals(_existingSkuDetails)) {
     return new RoomOpenHelper.ValidationResult(false,"sku_details(ru.quavinia.android.vo.AugmentedSkuDetails).\n"
            + " Expected:\n" + _infoSkuDetails + "\n"
            + " Found:\n" + _existingSkuDetails);
    }
    return new RoomOpenHelper.ValidationResult(true,null);
   }
   
  }
,"28dda9e588c4ed5d3b3b6f17fd583912","5c5b3643750597510263f4688c8af20d");
  // The SQLite helper uses the configured file name and sends create, upgrade and open events
  // through the callback above.
  final SupportSQLiteOpenHelper.Configuration _sqliteConfig=SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
.name(configuration.name)
.callback(_openCallback)
.build();
  return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
 }
 
}
