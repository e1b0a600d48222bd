package android.support.v4.view.a;

import android.os.Build;

public class j {
   private static j.c a;
   private final Object b;

   static {
      if(Build.VERSION.SDK_INT >= 16) {
         a = new j.d();
      } else if(Build.VERSION.SDK_INT >= 15) {
         a = new j.b();
      } else if(Build.VERSION.SDK_INT >= 14) {
         a = new j.a();
      } else {
         a = new j.e();
      }
   }

   public j(Object wrapped) {
      this.b = wrapped;
   }

   public void a(int value) {
      a.b(this.b, value);
   }

   public void a(boolean value) {
      a.a(this.b, value);
   }

   public void b(int value) {
      a.a(this.b, value);
   }

   public void c(int value) {
      a.c(this.b, value);
   }

   public boolean equals(Object other) {
      boolean result = true;
      if(this != other) {
         if(other == null) {
            result = false;
         } else if(this.getClass() != other.getClass()) {
            result = false;
         } else {
            j that = (j)other;
            if(this.b == null) {
               if(that.b != null) {
                  result = false;
               }
            } else if(!this.b.equals(that.b)) {
               result = false;
            }
         }
      }

      return result;
   }

   public int hashCode() {
      int hash;
      if(this.b == null) {
         hash = 0;
      } else {
         hash = this.b.hashCode();
      }

      return hash;
   }

   static class d extends j.b {
   }

   static class b extends j.a {
   }

   static class a extends j.e {
      public void a(Object target, int value) {
         k.a(target, value);
      }

      public void a(Object target, boolean value) {
         k.a(target, value);
      }

      public void b(Object target, int value) {
         k.b(target, value);
      }

      public void c(Object target, int value) {
         k.c(target, value);
      }
   }

   // No-op implementation for platforms without the needed API
   static class e implements j.c {
      public void a(Object target, int value) {
      }

      public void a(Object target, boolean value) {
      }

      public void b(Object target, int value) {
      }

      public void c(Object target, int value) {
      }
   }

   interface c {
      void a(Object target, int value);

      void a(Object target, boolean value);

      void b(Object target, int value);

      void c(Object target, int value);
   }
}
