/*
 * Timer task labelled Prober that starts at g.PROBING_1. Each h() call hands q().h() to t(). Once
 * q().p() is false, the task cancels itself and calls e().m(). Instead of a(), j() and k() first
 * add an entry from c.a.g.g.A with TYPE_ANY and CLASS_IN, then add records through c(). u() picks
 * its schedule from how many starts fell close together.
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

public class d_2 extends c_2 {
   static {
      Logger.getLogger(d_2.class.getName());
   }

   public d_2(l dns) {
      super(dns, n());
      this.t(g.PROBING_1);
      this.i(g.PROBING_1);
   }

   public boolean cancel() {
      this.s();
      return super.cancel();
   }

   public String f() {
      StringBuilder builder = new StringBuilder();
      builder.append("Prober(");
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
      if (!this.q().p()) {
         this.cancel();
         this.e().m();
      }

   }

   protected f j(f out) throws IOException {
      // w() receives the entry for F().q() before any record from F().a(false, o()) is added.
      out.w(c.a.g.g.A(this.e().F().q(), c.a.g.r.e_2.TYPE_ANY, c.a.g.r.d_2.CLASS_IN, false));
      Iterator iterator = this.e().F().a(false, this.o()).iterator();

      while(iterator.hasNext()) {
         out = this.c(out, (h)iterator.next());
      }

      return out;
   }

   protected f k(p info, f out) throws IOException {
      // For one p, A's entry for info.r() goes through d(). Then a single h.f, built from info and
      // F().q(), goes through c().
      out = this.d(out, c.a.g.g.A(info.r(), c.a.g.r.e_2.TYPE_ANY, c.a.g.r.d_2.CLASS_IN, false));
      h.f serviceRecord = new h.f(info.r(), c.a.g.r.d_2.CLASS_IN, false, this.o(), info.o(), info.w(), info.n(), this.e().F().q());
      return this.c(out, serviceRecord);
   }

   protected boolean l() {
      boolean stopped;
      if (!this.e().X() && !this.e().W()) {
         stopped = false;
      } else {
         stopped = true;
      }

      // stopped ^ true equals !stopped, so the result is true only when X() and W() are both
      // false.
      return stopped ^ true;
   }

   protected f m() {
      // Built with 0, unlike the 33792 used by the other three tasks.
      return new f(0);
   }

   public String p() {
      return "probing";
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
      long now = System.currentTimeMillis();
      long delay;
      long period;
      // A start within 5000 ms of E() adds one to M(); otherwise M() drops to 1. Starting from 1,
      // two starts 1000 ms apart give 2 then 3, and a start 9000 ms later gives 1.
      if (now - this.e().E() < 5000L) {
         l dns = this.e();
         dns.r0(dns.M() + 1);
      } else {
         this.e().r0(1);
      }

      // E() is updated only after the comparison, so the next call measures from this start.
      this.e().q0(now);
      // The fast path needs U() true and M() below 10. Otherwise the task runs every 1000 ms, and
      // it is not scheduled when X() or W() is true.
      if (!this.e().U() || this.e().M() >= 10) {
         delay = 1000L;
         period = 1000L;
         if (this.e().X()) {
            return;
         }

         if (this.e().W()) {
            return;
         }
      } else {
         // nextInt(251) gives 0 to 250 ms, so the first run comes within one 250 ms period.
         delay = (long)l.H().nextInt(251);
         period = 250L;
      }

      timer.schedule(this, delay, period);
   }
}
