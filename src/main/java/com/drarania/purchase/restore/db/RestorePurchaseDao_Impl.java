/*
 * Stores and reads restore-purchase records in the restore_purchase table, through the
 * RoomDatabase given to the constructor. The constructor builds two reusable statement adapters:
 * one writes an entity's token and type with INSERT OR REPLACE, the other deletes rows by token.
 * save and delete each run their adapter inside a transaction of its own. queryPurchase reads the
 * first row matching a token back into a new entity, or returns null when nothing matches. Each
 * method first asserts that no suspending transaction is open, so none of them may be called from
 * inside one.
 */
package com.drarania.purchase.restore.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RestorePurchaseDao_Impl implements RestorePurchaseDao {
  private final RoomDatabase __db;

  /**
   * Insert adapter: if the new row conflicts on a unique key, OR REPLACE overwrites the existing
   * row instead of failing the insert.
   */
  private final EntityInsertionAdapter<RestorePurchaseEntity> __insertionAdapterOfRestorePurchaseEntity;

  private final EntityDeletionOrUpdateAdapter<RestorePurchaseEntity> __deletionAdapterOfRestorePurchaseEntity;

  public RestorePurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRestorePurchaseEntity = new EntityInsertionAdapter<RestorePurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `restore_purchase` (`token`,`type`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RestorePurchaseEntity value) {
        // A null field is bound as SQL NULL, because bindString cannot take a null value.
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
      }
    };
    // Only the token is bound, so the entity's type plays no part in which rows are deleted.
    this.__deletionAdapterOfRestorePurchaseEntity = new EntityDeletionOrUpdateAdapter<RestorePurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `restore_purchase` WHERE `token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RestorePurchaseEntity value) {
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
      }
    };
  }

  @Override
  public void save(final RestorePurchaseEntity restorePurchaseEntity) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert does not throw; endTransaction in
    // finally then commits, or rolls back after a failure.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRestorePurchaseEntity.insert(restorePurchaseEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final RestorePurchaseEntity restorePurchaseEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as save: a thrown delete leaves the transaction unmarked, so
      // endTransaction rolls it back.
      __deletionAdapterOfRestorePurchaseEntity.handle(restorePurchaseEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RestorePurchaseEntity queryPurchase(final String token) {
    final String _sql = "SELECT * FROM restore_purchase WHERE token = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null token binds NULL, and in SQL "token = NULL" matches no row, so the method then
    // returns null.
    if (token == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name, and an exception is thrown if either column is
      // missing from the result.
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final RestorePurchaseEntity _result;
      // Only the first row is read; any further rows with the same token are ignored.
      if (_cursor.moveToFirst()) {
        _result = new RestorePurchaseEntity();
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _result.setToken(null);
        } else {
          _result.setToken(_cursor.getString(_cursorIndexOfToken));
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.setType(null);
        } else {
          _result.setType(_cursor.getString(_cursorIndexOfType));
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty list: the entity's columns are plain strings, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
