/*
 * Persists settings, one saved tournament and six time records in a single RMS record store,
 * building each record in one shared DataOutputStream over a ByteArrayOutputStream. open must run
 * first: it opens the store, creating and filling it when absent, and pushes the stored settings
 * into GameState. Each save writes its fields, takes the bytes and replaces a fixed record id;
 * each load reads the same fields back in the same order. Failures are swallowed, so loads fall
 * back to a default, to null or to what was read so far.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore {

   /**
    * Stays null if open fails; methods then return defaults or fail silently.
    */
   private static RecordStore store;
   /**
    * Shared by every writer, so a record's bytes are whatever was written since the last reset.
    */
   private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   private static DataOutputStream out;

   static {
      out = new DataOutputStream(buffer);
   }

   public static void open() {
      try {
         store = RecordStore.openRecordStore("com.evdarel.queen", false);
      } catch (RecordStoreNotFoundException e) {
         // A missing store is created without the delete step; other record-store errors leave
         // store unset.
         create(true);
      } catch (RecordStoreException e) {
      }

      // loadSettings gives 0 when store is null and 0x010101 when record 1 cannot be read.
      GameState.setSettings(loadSettings());
   }

   public static void close() {
      if (store != null) {
         try {
            out.close();
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   // Record 1 holds the settings, record 2 the saved tournament, records 3-8 the records.
   private static void create(boolean skipDelete) {
      if (!skipDelete) {
         try {
            RecordStore.deleteRecordStore("com.evdarel.queen");
         } catch (RecordStoreException e) {
         }
      }

      try {
         if (store == null) {
            store = RecordStore.openRecordStore("com.evdarel.queen", true);
         }

         // A new store hands out record ids from 1 in order, so these adds must stay in this order
         // to land on the fixed ids; record 1 starts empty and saveSettings fills it.
         store.addRecord(null, 0, 0);
         saveSettings(0x010101);
         store.addRecord(null, 0, 0);

         // Each record holds a byte index and a zero time, 9 bytes.
         for (int i = 0; i < 6; i++) {
            out.writeByte(i);
            out.writeLong(0L);
            byte[] data = buffer.toByteArray();
            buffer.reset();
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      }
   }

   public static void resetProgress() {
      if (store != null) {
         try {
            // Record 2 keeps its id but becomes zero bytes long.
            store.setRecord(2, new byte[0], 0, 0);
         } catch (RecordStoreException e) {
         }
      }
   }

   /**
    * Layout: character byte, one byte per opponent, stage byte, time long; with six opponents that
    * is 16 bytes, the size loadProgress reads.
    */
   public static void saveProgress(int character, int[] opponents, int stage, long time) {
      try {
         out.writeByte(character);

         for (int i = 0; i < opponents.length; i++) {
            out.writeByte(opponents[i]);
         }

         out.writeByte(stage);
         out.writeLong(time);
         byte[] data = buffer.toByteArray();
         buffer.reset();
         store.setRecord(2, data, 0, data.length);
      } catch (Exception e) {
      }
   }

   public static MenuItem loadProgress() {
      MenuItem item = null;

      try {
         byte[] record = store.getRecord(2);
         DataInputStream in = new DataInputStream(
               new ByteArrayInputStream(record));
         item = new MenuItem();
         // Bytes come back signed, so a character of -1 written as 0xFF reads back as -1.
         item.character = in.readByte();
         item.opponents = new int[6];

         for (int i = 0; i < 6; i++) {
            item.opponents[i] = in.readByte();
         }

         item.stage = in.readByte();
         item.time = in.readLong();
         in.close();
      } catch (Exception e) {
      }

      return item;
   }

   /**
    * A four-byte int replaces record 1; 0x010101 is the value used at creation and on a failed
    * load.
    */
   public static void saveSettings(int settings) {
      try {
         out.writeInt(settings);
         byte[] data = buffer.toByteArray();
         buffer.reset();
         store.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
      }
   }

   public static int loadSettings() {
      int settings = 0;
      if (store != null) {
         try {
            byte[] record = store.getRecord(1);
            DataInputStream in = new DataInputStream(
                  new ByteArrayInputStream(record));
            settings = in.readInt();
            in.close();
         } catch (Exception e) {
            settings = 0x010101;
         }
      }

      return settings;
   }

   public static void saveRecords(MenuItem[] items) {
      // items needs at least six entries; each record is tried on its own.
      for (int i = 0; i < 6; i++) {
         try {
            out.writeByte(items[i].character);
            out.writeLong(items[i].time);
            byte[] data = buffer.toByteArray();
            store.setRecord(3 + i, data, 0, data.length);
            buffer.reset();
         } catch (Exception e) {
         }
      }
   }

   public static MenuItem[] loadRecords() {
      MenuItem[] items = new MenuItem[6];

      try {
         // Any failure discards all six, so callers get a full array or null.
         for (int i = 0; i < 6; i++) {
            byte[] record = store.getRecord(3 + i);
            DataInputStream in = new DataInputStream(
                  new ByteArrayInputStream(record));
            items[i] = new MenuItem();
            items[i].character = in.readByte();
            items[i].time = in.readLong();
            in.close();
         }
      } catch (Exception e) {
         items = null;
      }

      return items;
   }
}
