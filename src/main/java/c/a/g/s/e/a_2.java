/*
 * Repeating timer task labelled Announcer that starts at g.ANNOUNCING_1. Each h() call hands
 * q().h() to t(). Once q().k() is false, the task cancels itself and calls e().f(). j() and k()
 * fill an outgoing f with records from two lookups. u() puts the task on a timer with a one-second
 * delay and period.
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

public class a_2 extends c_2 {
   static {
      Logger.getLogger(a_2.class.getName());
   }

   public a_2(l dns) {
      super(dns, n());
      this.t(g.ANNOUNCING_1);
      this.i(g.ANNOUNCING_1);
   }

   public boolean cancel() {
      // s() runs before the inherited cancel, and the inherited cancel's result is returned
      // unchanged.
      this.s();
      return super.cancel();
   }

   public String f() {
      StringBuilder builder = new StringBuilder();
      builder.append("Announcer(");
      String name;
      // With no e(), the label is "Announcer()".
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
      if (!this.q().k()) {
         this.cancel();
         this.e().f();
      }

   }

   protected f j(f out) throws IOException {
      // out is replaced by each a() result. The caller gets the f returned for the last record, or
      // the f passed in when the list is empty.
      Iterator iterator = this.e().F().a(true, this.o()).iterator();

      while(iterator.hasNext()) {
         h record = (h)iterator.next();
         out = this.a(out, null, record);
      }

      return out;
   }

   protected f k(p info, f out) throws IOException {
      Iterator iterator = info.C(true, this.o(), this.e().F()).iterator();

      while(iterator.hasNext()) {
         h record = (h)iterator.next();
         out = this.a(out, null, record);
      }

      return out;
   }

   protected boolean l() {
      boolean stopped;
      // True only when X() and W() are both false; if either one is true, it returns false.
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
      return "announcing";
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
      // If X() or W() is true, the task is not scheduled at all.
      if (!this.e().X() && !this.e().W()) {
         timer.schedule(this, 1000L, 1000L);
      }

   }
}
