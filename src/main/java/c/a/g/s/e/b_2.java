/*
 * Timer task labelled Canceler that starts at g.CANCELING_1. Each h() call hands q().h() to t()
 * until q().m() is false, and then the task cancels itself. It is built with 0 where its siblings
 * pass n(). It adds records to an f much as a_2 does, and l() always returns true.
 */
package c.a.g.s.e;

import c.a.g.f;
import c.a.g.h;
import c.a.g.l;
import c.a.g.p;
import c.a.g.r.g;

import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.logging.Logger;

public class b_2 extends c_2 {
   static {
      Logger.getLogger(b_2.class.getName());
   }

   public b_2(l dns) {
      super(dns, 0);
      this.t(g.CANCELING_1);
      this.i(g.CANCELING_1);
   }

   public boolean cancel() {
      this.s();
      return super.cancel();
   }

   public String f() {
      StringBuilder builder = new StringBuilder();
      builder.append("Canceler(");
      String name;
      if (this.e() != null) {
         name = this.e().G();
      } else {
         name = "";
      }

      builder.append(name);
      builder.append(")");
      return builder.toString();
   }

   protected void h() {
      g nextState = this.q().h();
      this.t(nextState);
      // Unlike a_2 and d_2, nothing further is called on e() after cancelling.
      if (!this.q().m()) {
         this.cancel();
      }

   }

   protected f j(f out) throws IOException {
      Iterator iterator = this.e().F().a(true, this.o()).iterator();

      while(iterator.hasNext()) {
         h record = (h)iterator.next();
         out = this.a(out, null, record);
      }

      return out;
   }

   protected f k(p info, f out) throws IOException {
      // Records come from info.C, which is given F() as well.
      Iterator iterator = info.C(true, this.o(), this.e().F()).iterator();

      while(iterator.hasNext()) {
         h record = (h)iterator.next();
         out = this.a(out, null, record);
      }

      return out;
   }

   protected boolean l() {
      return true;
   }

   protected f m() {
      return new f(33792);
   }

   public String p() {
      return "canceling";
   }

   protected void r(Throwable error) {
      this.e().d0();
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(super.toString());
      builder.append(" state: ");
      builder.append(this.q());
      return builder.toString();
   }

   public void u(Timer timer) {
      // Scheduled with no check on e(): the first run is at once, then every 1000 ms.
      timer.schedule(this, 0L, 1000L);
   }
}
