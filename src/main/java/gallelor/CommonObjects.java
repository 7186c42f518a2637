package gallelor;

import java.util.Hashtable;

/**
 * Static registry of shared objects, looked up by name.
 */
public class CommonObjects {


   /**
    * One table shared by all instances; the constructor only creates it when it is null, so
    * constructing never clears entries.
    */
   static Hashtable commObj = new Hashtable();

   public CommonObjects() {
      if (commObj == null) {
         commObj = new Hashtable();
      }
   }

   /**
    * @return the object stored under the given name, or null if there is none
    */
   public static Object getObject(String name) {
      if (commObj.containsKey(name)) {
         return commObj.get(name);
      } else {
         return null;
      }
   }

   /**
    * Hashtable rejects a null name or object with NullPointerException; a second put under the
    * same name replaces the first object.
    */
   public static void setObject(String name, Object o) {
      commObj.put(name, o);
   }
}
