/*
 * Timer task labelled Renewer that starts at g.ANNOUNCED. Each h() call hands q().h() to t() until
 * q().j() is false; then the task cancels itself without calling anything else on e(). Records
 * reach the f through a() just as in a_2, and l() applies the same X() and W() test. u() uses a
 * far longer interval.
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

public class e_2 extends c_2 {
   static {
      Logger.getLogger(e_2.class.getName());
   }

   public e_2(l dns) {
      super(dns, n());
      this.t(g.ANNOUNCED);
      this.i(g.ANNOUNCED);
   }

   public boolean cancel() {
      // s() runs before the inherited cancel, whose result is returned as is.
      this.s();
      return super.cancel();
   }

   public String f() {
      StringBuilder builder = new StringBuilder();
      builder.append("Renewer(");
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
      if (!this.q().j()) {
         this.cancel();
      }

   }

   protected f j(f out) throws IOException {
      // Each record from F().a(true, o()) goes through a() with null as its second argument.
      Iterator iterator = this.e().F().a(true, this.o()).iterator();

      while(iterator.hasNext()) {
         h record = (h)iterator.next();
         out = this.a(out, null, record);
      }

      return out;
   }

   protected f k(p info, f out) throws IOException {
      // Here the records come from info.C, which receives F() as well.
      Iterator iterator = info.C(true, this.o(), this.e().F()).iterator();

      while(iterator.hasNext()) {
         h record = (h)iterator.next();
         out = this.a(out, null, record);
      }

      return out;
   }

   protected boolean l() {
      boolean stopped;
      if (!this.e().X() && !this.e().W()) {
         stopped = false;
      } else {
         stopped = true;
      }

      return !stopped;
   }

   protected f m() {
      return new f(33792);
   }

   public String p() {
      return "renewing";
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
      if (!this.e().X() && !this.e().W()) {
         // 1800000 ms is 30 minutes, used as both the first delay and the period. When X() or W()
         // is true, nothing is scheduled.
         timer.schedule(this, 1800000L, 1800000L);
      }

   }
}
