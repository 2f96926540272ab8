/*
 * Tests a Processing sketch by driving it frame by frame with no window open. started() runs
 * setup() on a 3D renderer and then swaps in a Java2D renderer for later frames. frame() and
 * press() call PApplet's private handleMethods and handleKeyEvent by reflection, so registered
 * drawers and key handling run as they would in the sketch. The best time lives under the key
 * "high" in the Preferences node for the sketch's package, and all tests share that node. So each
 * test sets or clears the key before building its sketch.
 */
import static org.junit.Assert.*;
import static processing.core.PConstants.PI;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.vecmath.Vector3f;

import org.junit.Test;

import peasy.org.apache.commons.math.geometry.Vector3D;

import com.bulletphysics.collision.shapes.BvhTriangleMeshShape;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.linearmath.Transform;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;
import processing.event.KeyEvent;
import processing.opengl.PGraphics3D;

/**
 * Drives the sketch as the program joins it, without OpenGL: setup() runs on a PGraphics3D whose
 * GL surface is never opened, frames run on a Java2D renderer, where 3D calls only warn.
 */
public class BalanceBalls4r02Test {

  /** The node the sketch keeps its best time in, asked for anew: 'r' removes it. */
  static Preferences prefs() {
    return Preferences.userNodeForPackage(BalanceBalls4r02.class);
  }

  /** A sketch after setup(), with the stored best time given (null: none). */
  static BalanceBalls4r02 started(String stored) throws Exception {
    // setup() reads "high", so it is written or removed before the sketch exists. A missing key,
    // like the non-numeric "x" in the first test, leaves the best time at 0.
    if (stored == null) prefs().remove("high"); else prefs().put("high", stored);
    BalanceBalls4r02 s = new BalanceBalls4r02();
    PGraphics3D gl = new PGraphics3D();
    gl.setParent(s);
    gl.setPrimary(true);
    gl.setSize(720, 480);
    // The applet's own width and height fields are separate from the renderer's size, so both are
    // set to 720 by 480.
    s.g = gl;
    s.width = 720;
    s.height = 480;
    s.setup();
    // After setup(), passes draw into this Java2D renderer. It is already inside beginDraw(), so
    // drawing calls find an open surface.
    PGraphicsJava2D j2d = new PGraphicsJava2D();
    j2d.setParent(s);
    j2d.setSize(720, 480);
    j2d.beginDraw();
    s.g = j2d;
    s.frame = new Frame();
    // The pause test clears focused to show that losing focus stops play.
    s.focused = true;
    return s;
  }

  /** Draw passes until the Start section has handed over to a Main round. */
  static BalanceBalls4r02.Main round(BalanceBalls4r02 s) throws Exception {
    // Start hands over on a later pass, so this keeps stepping until cseg is a Main. framesUntil
    // fails after 2000 passes.
    framesUntil(s, () -> s.cseg instanceof BalanceBalls4r02.Main);
    return (BalanceBalls4r02.Main) s.cseg;
  }

  /** One draw pass: the registered drawers, as PApplet.handleDraw runs them. */
  static void frame(PApplet s) throws Exception {
    // The 15 ms sleep lets millis() advance between passes, so time-based values such as playTime
    // grow.
    Thread.sleep(15);
    // handleMethods is private, so it is reached by reflection. It calls each object registered
    // for "draw". The sketch's own draw() is not called.
    Method m = PApplet.class.getDeclaredMethod("handleMethods", String.class);
    m.setAccessible(true);
    m.invoke(s, "draw");
  }

  static void frames(PApplet s, int n) throws Exception {
    for (int i = 0; i < n; i++) frame(s);
  }

  interface Check { boolean ok(); }

  static void framesUntil(PApplet s, Check check) throws Exception {
    // Stops as soon as the check holds, with at most 2000 passes. The assertion then fails the
    // test if the state never came.
    for (int i = 0; i < 2000 && !check.ok(); i++) frame(s);
    assertTrue(check.ok());
  }

  /** A key press as Processing hands it on: key and keyCode set, keyPressed(), then keyEvent. */
  static void press(PApplet s, char key, int keyCode) throws Exception {
    Method m = PApplet.class.getDeclaredMethod("handleKeyEvent", KeyEvent.class);
    m.setAccessible(true);
    // The event has no native object and no modifiers, and millis() supplies its time stamp.
    m.invoke(s, new KeyEvent(null, s.millis(), KeyEvent.PRESS, 0, key, keyCode));
  }

  static float upperVelocityX(BalanceBalls4r02.Main main) {
    // getLinearVelocity fills the vector it is given and returns it, so each call passes a new
    // one.
    return main.upperBody.getLinearVelocity(new Vector3f()).x;
  }

  // 1. Start

  @Test
  public void startReadsTheBestTimeAndHandsOverToARound() throws Exception {
    BalanceBalls4r02 s = started("75123");
    assertEquals(75123, s.bestTime);
    assertNotNull(s.geosans14);
    assertTrue(s.cseg instanceof BalanceBalls4r02.Start);
    // Start works on its own runner thread. Joining that thread for up to 5 s lets the next pass
    // see it finished and switch to Main.
    s.cseg.runner.join(5000);
    frame(s);
    assertTrue(s.cseg instanceof BalanceBalls4r02.Main);

    assertEquals(0, started("x").bestTime);
  }

  // 2. Play a round

  @Test
  public void framesStepTheWorldAndADragPushesTheUpperBall() throws Exception {
    BalanceBalls4r02 s = started(null);
    BalanceBalls4r02.Main main = round(s);
    List<?> bodies = Arrays.asList(main.world.getCollisionObjectArray().toArray());
    // The world holds exactly three bodies, in this order: the grid, the lower ball, then the
    // upper ball.
    assertEquals(Arrays.asList(main.gridBody, main.lowerBody, main.upperBody), bodies);

    float y = main.upperBody.getPos().y;
    frames(s, 3);
    assertTrue(main.upperBody.getPos().y > y);
    assertTrue(main.playTime > 0);

    float vx = upperVelocityX(main);
    s.mousePressed = true;
    s.pmouseX = 360;
    s.mouseX = 400;
    s.pmouseY = s.mouseY = 240;
    // The drag is 40 pixels to the right, both in the mouse fields and in the round's own prmx and
    // rmx. One pass must raise the upper ball's x velocity by more than 3.
    main.prmx = 0;
    main.rmx = 40;
    frame(s);
    assertTrue(upperVelocityX(main) - vx > 3);

    // The camera eases its yaw the short way across the angle where atan2 jumps from PI to -PI.
    s.cam.rdir = 3.1f;
    s.cam.camrot(-1, -.05f, PI / 10, new Vector3D(0, 0, 0), .5f);
    // The expected 3.1458 is just above PI. So rdir kept rising past PI instead of turning almost
    // a full circle toward a value near -PI.
    assertEquals(3.1458f, s.cam.rdir, 1e-3f);
  }

  // 3. Timer overlay

  @Test
  public void theOverlayShowsBestAndCurrentTime() throws Exception {
    BalanceBalls4r02 s = started("75123");
    BalanceBalls4r02.Main main = round(s);
    final List<String> drawn = new ArrayList<String>();
    PGraphicsJava2D overlay = new PGraphicsJava2D() {
      public void text(String str, float x, float y) {
        drawn.add(str);
        super.text(str, x, y);
      }
    };
    overlay.setParent(s);
    overlay.setSize(274, 48);
    main.displayTime(3004, overlay);
    // 75123 ms reads 1'15''123 and 3004 ms reads 0'03''004. Seconds get two digits and
    // milliseconds three. The best time comes first, and both go out in a single text() call.
    assertEquals(Arrays.asList("1'15''123   0'03''004"), drawn);
  }

  // 4. Round end, best time, next round

  @Test
  public void aContactEndsTheRoundOnceAndTheNextRoundBegins() throws Exception {
    BalanceBalls4r02 s = started("1000");
    BalanceBalls4r02.Main main = round(s);
    main.playTime = 5000;
    // 5000 beats the stored 1000, so a longer round counts as better. It is stored both in memory
    // and in Preferences.
    main.contactCallback(main.upperBody, main.gridBody);
    assertEquals(5000, s.bestTime);
    assertEquals("5000", prefs().get("high", null));
    main.playTime = 9000;
    // A second contact, with the arguments swapped, changes nothing: only the first end of a round
    // counts.
    main.contactCallback(main.gridBody, main.upperBody);
    assertEquals(5000, s.bestTime);

    framesUntil(s, () -> main.nextSeg == BalanceBalls4r02.Start.class);
    // Once Start is chosen as the next section, the camera's light level has reached 0.
    assertEquals(0, s.cam.lightb, 0);
    framesUntil(s, () -> s.cseg != main);
    // Every drawer of the old round must have ended its runner thread by the time the section
    // switches.
    for (BalanceBalls4r02.DrawObject drawer : main.drawers) {
      drawer.runner.join(5000);
      assertTrue(drawer.done);
    }
    assertTrue(s.cseg instanceof BalanceBalls4r02.Start);
    BalanceBalls4r02.Main next = round(s);
    assertNotSame(main.world, next.world);

    BalanceBalls4r02 slow = started("9999");
    BalanceBalls4r02.Main shorter = round(slow);
    Transform fallen = new Transform();
    fallen.setIdentity();
    fallen.origin.set(0, 1, 0);
    // Putting the upper ball at y = 1 ends the round on the next pass, with no contact call. The
    // short round's time is below 9999, so the stored best stays.
    shorter.upperBody.getMotionState().setWorldTransform(fallen);
    frame(slow);
    assertTrue(shorter.over);
    assertEquals(9999, slow.bestTime);
    assertEquals("9999", prefs().get("high", null));
  }

  // 5. Pause and resume

  @Test
  public void pauseStopsPlayUntilAFreshMousePress() throws Exception {
    BalanceBalls4r02 s = started(null);
    BalanceBalls4r02.Main main = round(s);
    frame(s);
    // Both 'P' and the Pause key pause. 'P' arrives as the plain key 'p', and Pause arrives as
    // CODED.
    for (int code : new int[] { 'P', java.awt.event.KeyEvent.VK_PAUSE }) {
      s.mousePressed = false;
      frame(s);
      assertTrue(main.playing);
      press(s, code == 'P' ? 'p' : PApplet.CODED, code);
      assertFalse(main.playing);
      long time = main.playTime;
      float y = main.upperBody.getPos().y;
      // A press that is still held does not resume: both the time and the upper ball stay frozen.
      s.mousePressed = true;
      frames(s, 3);
      assertFalse(main.playing);
      assertEquals(time, main.playTime);
      assertEquals(y, main.upperBody.getPos().y, 0);
      // Only a release followed by a new press resumes play.
      s.mousePressed = false;
      frame(s);
      s.mousePressed = true;
      frame(s);
      assertTrue(main.playing);
    }

    s.mousePressed = false;
    // Losing focus pauses play. Regaining focus with a press resumes it.
    s.focused = false;
    frame(s);
    assertFalse(main.playing);
    s.focused = true;
    s.mousePressed = true;
    frame(s);
    assertTrue(main.playing);

    // Once a contact has ended the round, 'p' no longer pauses.
    main.contactCallback(main.gridBody, main.upperBody);
    press(s, 'p', 'P');
    assertTrue(main.playing);
  }

  // 6. Quit

  @Test
  public void escapeExitsThroughExitImpAndExitClosesNothing() throws Exception {
    BalanceBalls4r02 s = started(null);
    round(s);
    final AtomicInteger status = new AtomicInteger(-1);
    // This manager grants every permission but turns any exit into a recorded status plus an
    // exception.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {}
      public void checkExit(int code) {
        status.set(code);
        throw new SecurityException("exit trapped");
      }
    });
    try {
      // Calling exit() directly records no exit status.
      s.exit();
      assertEquals(-1, status.get());
      press(s, (char) PApplet.ESC, PApplet.ESC);
      // The exit after ESC arrives later, so the loop polls for up to 5 s until status 0 shows.
      for (int i = 0; i < 500 && status.get() == -1; i++) Thread.sleep(10);
      assertEquals(0, status.get());
    } finally {
      // Removed in finally so later tests run without the trap, even if an assertion failed.
      System.setSecurityManager(null);
    }
  }

  // 7. Reset the best time

  @Test
  public void rRemovesTheStoredBestTime() throws Exception {
    BalanceBalls4r02 s = started("5000");
    // 'r' clears both the in-memory best time and the stored key.
    press(s, 'r', 'R');
    assertEquals(0, s.bestTime);
    assertNull(prefs().get("high", null));
  }

  // The rules the jobs rest on

  @Test
  public void theGridHasItsVerticesQuadsTrianglesAndFlatCentre() throws Exception {
    BalanceBalls4r02.QuadGrid qg = new BalanceBalls4r02().new QuadGrid(40, 40, 20, 20);
    // 441 vertices form a 21 by 21 lattice spanning -400 to 400 in x and z, with 400 quads.
    assertEquals(441, qg.data.size());
    assertEquals(-400, qg.data.get(0).x, 0);
    assertEquals(-400, qg.data.get(0).z, 0);
    assertEquals(400, qg.data.get(440).x, 0);
    assertEquals(400, qg.data.get(440).z, 0);
    assertEquals(400, qg.quads.size());
    int centre = 0;
    for (int[] quad : qg.quads) {
      // Each quad's second index is the next vertex in its row, never the first vertex of a new
      // row of 21.
      assertEquals(quad[0] + 1, quad[1]);
      assertTrue(quad[1] % 21 != 0);
      // 144 quads, a 12 by 12 block, pass centerIn(480, 480). Each one's first x plus half a cell
      // (20) lies within 240 of the centre.
      if (qg.centerIn(480, 480, quad)) {
        centre++;
        assertTrue(Math.abs(qg.data.get(quad[0]).x + 20) < 240);
      }
    }
    assertEquals(144, centre);
    // triInds splits each quad into triangles 0-1-2 and 2-3-0, giving six indices per quad. That
    // makes 2400 for 400 quads, and quad 5 fills indices 30 to 35.
    int[] tris = qg.triInds();
    assertEquals(2400, tris.length);
    int[] q = qg.quads.get(5);
    assertArrayEquals(new int[] { q[0], q[1], q[2], q[2], q[3], q[0] }, Arrays.copyOfRange(tris, 30, 36));

    BalanceBalls4r02.Main main = round(started(null));
    TriangleIndexVertexArray mesh = (TriangleIndexVertexArray)
        ((BvhTriangleMeshShape) main.gridBody.getCollisionShape()).getMeshInterface();
    FloatBuffer v = mesh.getIndexedMeshArray().get(0).vertexBase.asFloatBuffer();
    int moved = 0;
    for (int i = 0; i < 441; i++) {
      float x = v.get(3 * i), y = v.get(3 * i + 1), z = v.get(3 * i + 2);
      // In the collision mesh, vertices with |x| and |z| under 240 keep y at 0. Some vertices
      // outside that square have y moved off 0.
      if (Math.abs(x) < 240 && Math.abs(z) < 240) assertEquals(0, y, 0);
      else if (y != 0) moved++;
    }
    assertTrue(moved > 0);
  }

  @Test
  public void alerpMovesAFractionAndSnapsToTheTarget() {
    BalanceBalls4r02 s = new BalanceBalls4r02();
    BalanceBalls4r02.Cam cam = s.new Cam(s, 300);
    // Worked: moving from 64 toward 0 by 0.05 covers 64 × 0.05 = 3.2, which leaves 60.8.
    assertEquals(60.8f, cam.alerp(64, 0, .05f), 1e-4f);
    // Very close to the target the value snaps there: 0.0009 gives exactly 0.
    assertEquals(0, cam.alerp(.0009f, 0, .05f), 0);
  }

  @Test
  public void aDrawObjectEndsAfterItsTimeOrWhenCeased() throws Exception {
    BalanceBalls4r02 s = new BalanceBalls4r02();
    final AtomicInteger shown = new AtomicInteger(), ended = new AtomicInteger();
    class Counted extends BalanceBalls4r02.DrawObject {
      /**
       * s.super(time) runs the superclass constructor with s as the enclosing sketch.
       */
      Counted(int time) { s.super(time); }
      public void disp() { shown.incrementAndGet(); }
      public void done() { ended.incrementAndGet(); }
    }
    // With time 300, disp() runs on passes until the runner ends. done() then runs once on the
    // next pass, and disp() stops.
    Counted timed = new Counted(300);
    framesUntil(s, () -> shown.get() > 0);
    assertEquals(0, ended.get());
    timed.runner.join(5000);
    frame(s);
    assertEquals(1, ended.get());
    int passes = shown.get();
    frame(s);
    assertEquals(passes, shown.get());

    // Time 0 keeps the object shown until cease(). Then its runner ends and done() runs, making
    // the second count.
    Counted forever = new Counted(0);
    framesUntil(s, () -> shown.get() > passes + 1);
    forever.cease();
    forever.runner.join(5000);
    frame(s);
    assertEquals(2, ended.get());
    int after = shown.get();
    frame(s);
    assertEquals(after, shown.get());
  }
}
