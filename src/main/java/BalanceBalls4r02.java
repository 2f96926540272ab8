/*
 * A ball-balancing game built on Processing and JBullet, in which a heavy upper sphere rests on a
 * lighter lower sphere above a bumpy quad grid, and mouse drags push the upper sphere sideways.
 * DrawObject subclasses register themselves for drawing from their own thread, and when a timer or
 * cease() ends that thread, the next draw() unregisters them and runs done(). NextSection.done()
 * builds the next segment by reflection, so Start leads to Main and a finished Main leads back to
 * Start. Main steps the physics world each frame, steers Cam, and ends a round when the upper ball
 * touches the grid or sinks to y >= 0. Round times are compared with a best time kept in
 * java.util.prefs under the key "high".
 */
import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.BvhTriangleMeshShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import peasy.CameraState;
import peasy.PeasyCam;
import peasy.org.apache.commons.math.geometry.Rotation;
import peasy.org.apache.commons.math.geometry.RotationOrder;
import peasy.org.apache.commons.math.geometry.Vector3D;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

public class BalanceBalls4r02 extends PApplet {

Cam cam;
DrawObject cseg;

PFont coolvetica64, geosans14;
long bestTime = 0;
java.util.prefs.Preferences high;

public void keyPressed() {
  // Drops the stored node and reopens one for the same package, so the next saved record starts
  // fresh; failures are ignored and the in-memory best is zeroed either way.
  if(key == 'r' && high.get("high", "") != null) {
    try {
      high.removeNode();
      high = java.util.prefs.Preferences.userNodeForPackage(this.getClass());
    } catch(Throwable t) {}
    
    bestTime = 0;
  }
}

public void setup() {
  size(720, 480, OPENGL);
  println("sketch-maker.example");

  high = java.util.prefs.Preferences.userNodeForPackage(this.getClass());
  
  hint(DISABLE_OPTIMIZED_STROKE);
  noStroke();
  
  cam = new Cam(this, 300);

  geosans14 = createFont("GeosansLight.ttf", 14f);
  cseg = new Start(10);

  // When no number is stored, parsing fails and the catch leaves the best time at 0.
  try { bestTime = new Long(high.get("high", "")).longValue(); } catch(Throwable t) { bestTime = 0; }
}

public void draw() {
  background(0);
}

public void exit() {
  // overridden so the sketch only closes through exitImp()
}

public void exitImp() {
  // Exits from a thread of its own, so the event thread lets go of the AWT lock that the
  // toolkit's shutdown hook waits for.
  new Thread() {
    public void run() {
      try {
        System.exit(0);
      } catch(Throwable t) {}
    }
  }.start();
}

public interface Displayable {
  void disp();
}

public class DrawObject implements Displayable {
  /**
   * Kept so the anonymous thread below can pass this object, not itself, to registerDraw and
   * unregisterDraw.
   */
  DrawObject self = this;
  Stoppable runner; //thread that keeps this object registered for drawing
  final long start;
  boolean done;
  
  DrawObject() { start = millis(); init(0); }
  DrawObject(int time){ start =  millis(); init(time); }
  
  /**
   * Starts a thread that registers this object for per-frame draw() calls and then waits. With
   * time > 0 it ends after about time ms or when go turns false. With time <= 0 it waits only on
   * go, sleeping 10 s per pass until interrupted. For example, Start(10) sleeps 0 ms per pass
   * until 10 ms have elapsed.
   */
  public void init(int time) {
    prep();
    runner = new Stoppable() {
      public void run() {
        registerDraw(self); //render
        while(time > 0 ? (millis() - start < time && go) : go) {
          try {sleep(time - 10 < 0 ? 10000 : time - 10); } catch(InterruptedException e) { go = false; }
        }
        // Read by draw() on the next frame, which unregisters the object and calls done().
        done = true;
      }
    };
    runner.start();
  }
  
  public void prep(){}
  public void disp(){}
  public void done(){}
  /**
   * Interrupting the sleep makes the catch clear go, so the loop ends and done is set;
   * Stoppable.cease() alone only clears go and waits out the current sleep.
   */
  public void cease() {runner.interrupt();}
  
  public void draw() {
    this.disp();
    if(done) {
      unregisterDraw(self); 
      done();
    }
  }
  
  public long elapsed() { return millis() - start; }

  abstract class Stoppable extends Thread {
    boolean go = true;

    public abstract void run();

    public void cease() {
      go = false;
    }
  }
}

class NextSection extends DrawObject {
  Class nextSeg;
  int nextTime;
  
  NextSection(int len) { super(len); }
  public void done() {
    if(nextSeg != null) {
      try {
        // Uses the first declared constructor, which for an inner class takes the enclosing sketch
        // first and then one int, so each next segment must have exactly a single int constructor
        // like Start(int) and Main(int).
        Constructor ctor = nextSeg.getDeclaredConstructors()[0];
        cseg = (DrawObject) ctor.newInstance(BalanceBalls4r02.this, nextTime);
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }
}

class Start extends NextSection {
  /**
   * Start's nextTime stays 0, so the Main it creates runs with no time limit until it ceases
   * itself.
   */
  Start(int len) { super(len); nextSeg = Main.class; }
}

public class Main extends NextSection {
  Robot robot;
  DynamicsWorld world;
  Body upperBody, lowerBody, gridBody;
  long lastMouseTime, lastSimTime, lastPlayTime, playTime;
  float rmx, rmy, prmx, prmy; //robot mouse position
  boolean playing = true, interacting = true, over, esca;
  ArrayList<DrawObject> drawers = new ArrayList<DrawObject>();
  PGraphics ovrl;

  Main(int dur) {
    super(dur);
    
    // Sized to match the HUD quad in displayTime, which covers the right 38% of the top 10% of the
    // window.
    ovrl = createGraphics(round(width * .38f), round(height * .1f), JAVA2D); //overlay
    
    registerMethod("keyEvent", this);
    
    try {
      robot = new Robot();
    } catch(Throwable t) {}
    
    DefaultCollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();

    //aabb domains
    Vector3f worldAabbMin = new Vector3f(-10, -10, -10);
    Vector3f worldAabbMax = new Vector3f(10, 10, 10);
    
    int maxProxies = 1024;
    AxisSweep3 overlappingPairCache = new AxisSweep3(worldAabbMin, worldAabbMax, maxProxies);

    world = new DiscreteDynamicsWorld(new CollisionDispatcher(collisionConfiguration),
                                      overlappingPairCache,
                                      new SequentialImpulseConstraintSolver(),
                                      collisionConfiguration);
  
    //create gravity & bodies & callbacks

    world.setGravity(new Vector3f(0, 49f * 10, 0));
    
    InternalTickCallback tickCallback = new InternalTickCallback() {
      // Runs after each internal substep and reports every penetrating contact point, so the same
      // pair can be reported many times per step; contactCallback's interacting flag makes only
      // the first report count.
      public void internalTick(DynamicsWorld world, float delta) {
        Dispatcher dispatcher = world.getDispatcher();
        int numManifolds = dispatcher.getNumManifolds();
        for (int i = 0; i < numManifolds; i++) {
          PersistentManifold contactManifold = dispatcher.getManifoldByIndexInternal(i);
          RigidBody objectA = (RigidBody) contactManifold.getBody0();
          RigidBody objectB = (RigidBody) contactManifold.getBody1();
          int numContacts = contactManifold.getNumContacts();
          for (int j = 0; j < numContacts; j++) {
            ManifoldPoint contactPoint = contactManifold.getContactPoint(j);
            float distance = contactPoint.getDistance();
            if(distance <= 0) {
              contactCallback(objectA, objectB);
            }
          }
        }
      }
    };
    
    world.setInternalTickCallback(tickCallback, null);
    
    // 20x20 cells of 40 units give an 800x800 surface centred on the origin, with 441 vertices and
    // 400 quads.
    QuadGrid qg = new QuadGrid(40f, 40f, 20, 20);

    //raise random vertices outside the centre area
    for(int[] quad : qg.quads) {
      for(int i : quad) {
        // Roughly 20% of vertex visits are raised (up is -y), but only in quads whose centre lies
        // outside a 480x480 area. With 40-unit cells, the middle 12x12 cells stay flat. Vertices
        // shared by several quads can be raised more than once.
        if(random(100) > 80 && !qg.centerIn(480, 480, quad))
          qg.data.get(i).y -= new int[]{10, 20, 30}[(int) random(3)];
      }
    }

    
    //make gridBody
    int numTris = qg.ww * qg.hh * 2;
    // Each quad becomes two triangles, so the 400 quads give the 800 triangles counted in numTris.
    int[] triInds = qg.triInds(); //tris are necessary for bullet physics (quads are not supported)
    
    // Three floats of 4 bytes per vertex; the FloatBuffer view writes into this byte buffer, whose
    // own position stays at 0 for the mesh to read from the start.
    ByteBuffer vbyte = ByteBuffer.allocateDirect(qg.data.size() * 12).order(ByteOrder.nativeOrder());
    FloatBuffer points = vbyte.asFloatBuffer();
    
    for(PVector v : qg.data) {   
      points.put(new float[]{v.x, v.y, v.z});
    }
    
    // Three 4-byte indices per triangle, filled through the IntBuffer view in the same way as the
    // vertices.
    ByteBuffer ibyte = ByteBuffer.allocateDirect(numTris * 12).order(ByteOrder.nativeOrder());
    IntBuffer indices = ibyte.asIntBuffer();
  
    //make tris
    for(int i : triInds) {
      indices.put(i);
    }
    
    TriangleIndexVertexArray triangleIndexVertexArray = new TriangleIndexVertexArray(numTris,
                                                                                     ibyte,
                                                                                     3 * Integer.BYTES, /*stride*/
                                                                                     qg.data.size(),
                                                                                     vbyte,
                                                                                     3 * Float.BYTES);

    // Mass 0 with no origin and no inertia gives a static body at the identity transform, so the
    // mesh coordinates are used as they are.
    gridBody = new Body(world,
                        new BvhTriangleMeshShape(triangleIndexVertexArray, true),
                        0,
                        null,
                        false);
    
    gridBody.setRestitution(0.5f);
    gridBody.setFriction(0.5f);
  
    DrawObject gridDrawer = new DrawObject(){public void disp(){
      noStroke();
      
      beginShape(QUADS);
        int i = 0;
        for(int[] quad : qg.quads) {
          i++;
          // Rows hold 20 quads but the counter skips every multiple of 21, so row one uses 1..20
          // and row two 22..41, each row starting on the other parity and giving a checkerboard.
          if(i % (qg.ww + 1) == 0) i++;
          fill(new int[]{color(128, 255, 128), color(164, 255, 164)}[i % 2]);
          for(int j : quad) {
            PVector v = qg.data.get(j);
            vertex(v.x, v.y, v.z);
          }
        }
      endShape();

    }};
    
    gridBody.addUsing(gridDrawer);
    drawers.add(gridDrawer);
    
    //spherer
    lowerBody = new Body(world, new SphereShape(50f), 1, new Vector3f(0, -100f, 0));
    lowerBody.setRestitution(0.5f);
    lowerBody.setFriction(0.5f);

    // Draws a sphere at its body's current position and rotation, plus three outline circles in
    // perpendicular planes so the spin is visible.
    class DrawSphere extends DrawObject {
      Body body;
      int fil = color(255), stk = color(0), rad;
      
      DrawSphere(Body body, int rad) {
        this.body = body;
        this.rad = rad;
      }
      
      public void disp() {
        noStroke();
        fill(fil);
        pushMatrix();
          Vector3f pos = body.getPos();
          Matrix3f bas = body.getBasis();
          translate(pos.x, pos.y, pos.z);
          applyMatrix(bas.m00, bas.m01, bas.m02, 0,
                      bas.m10, bas.m11, bas.m12, 0,
                      bas.m20, bas.m21, bas.m22, 0,
                      0, 0, 0, 1);
          sphere(rad);
          pushMatrix();
            noFill();
            stroke(stk);
            // The outline diameter is slightly wider than the sphere so the stroked circles are
            // not hidden inside it; for rad 40 it is 80.25.
            float wrad = rad * 2 + .25f;
            ellipse(0, 0, wrad, wrad);
            rotateY(PI / 2);
            ellipse(0, 0, wrad, wrad);
            rotateX(PI / 2);
            ellipse(0, 0, wrad, wrad);
          popMatrix();
        popMatrix();
      }
    };
    
    lowerBody.addUsing(new DrawSphere(lowerBody, 50));
    drawers.add(lowerBody.drawer);
    
    // The small random x/z offset keeps the upper ball from starting exactly balanced above the
    // lower one.
    upperBody = new Body(world, new SphereShape(40f), 5, 
                         new Vector3f(random(-1, 1), -200f, random(-1, 1)));
    upperBody.setRestitution(0.9f);
    upperBody.setFriction(0.5f);
    
    upperBody.setCollisionFlags(upperBody.getCollisionFlags() | CollisionFlags.CUSTOM_MATERIAL_CALLBACK);

    upperBody.addUsing(new DrawSphere(upperBody, 40));
    drawers.add(upperBody.drawer);

    playTime = 0;
    // All three clocks start together, so the first frame's simulation step and play-time
    // increment cover only the time since construction.
    lastPlayTime = elapsed();
    lastMouseTime = elapsed();
    lastSimTime = elapsed();
    
    requestFocusInWindow();
  }

  public void disp() {
    // Losing focus pauses play, except after the round is over, when the fade-out must keep
    // running.
    if(!focused && !over) { playing = false; }
    
    if(!playing) {
      // After a pause key, esca blocks resuming until the mouse has been released once, so a
      // button still held does not restart play at once. Resetting the clocks keeps the paused
      // time from being simulated or counted.
      if(!esca && (mousePressed)) {
        lastMouseTime = elapsed();
        lastPlayTime = elapsed();
        lastSimTime = elapsed();
        playing = true;
      } else if(!mousePressed) {
        esca = false;
      }
    }
    
    if(!over) {
      cam.camlight(255, .03f);
    }
    
    Vector3f upperPos, lowerPos;
    // getPos returns each body's own transform origin, refreshed only by this call, so these
    // positions stay as they were before this frame's step.
    upperPos = upperBody.getPos();
    lowerPos = lowerBody.getPos();
    
    if(playing) {
      noCursor();
      
      // Advances the world by the real elapsed seconds, allowing up to 8 fixed substeps per frame.
      world.stepSimulation((elapsed() - lastSimTime) * .001f, 8);
    
      lastSimTime = elapsed();
      
      playTime += elapsed() - lastPlayTime;
      lastPlayTime = elapsed();
      
      if(elapsed() - lastMouseTime > 90) { //recentre the pointer every 90 ms
        robot.mouseMove(frame.getX() + getX() + round(width * 0.5f), frame.getY() + getY() + round(height * 0.5f));
        // Because the pointer is pulled back to the centre, rmx and rmy accumulate its offsets
        // into an unbounded virtual position; the accumulation happens only on frames where the
        // pointer actually moved.
        rmx = mouseX != pmouseX ? rmx + mouseX - width * 0.5f : rmx;
        rmy = mouseY != pmouseY ? rmy + mouseY - height * 0.5f : rmy;
        
        lastMouseTime = elapsed();
      }
      
      // Turns the camera toward the lower ball as seen from the upper one, with a fixed pitch of
      // PI/10, looking at the upper ball.
      cam.camrot(lowerPos.x - upperPos.x, lowerPos.z - upperPos.z, PI / 10,
                 new Vector3D(upperPos.x, upperPos.y, upperPos.z), .003f);
    } else {
      cam.camlight(64, .05f);
      
      cursor();
    }
    
    if(mousePressed && (mouseX != pmouseX || mouseY != pmouseY) && interacting) {
      PVector mouseStart = new PVector(pmouseX, pmouseY, 0);
      PVector mouseVel = PVector.sub(new PVector(mouseX, mouseY, 0), mouseStart);
      // Subtracting the camera yaw makes the push direction follow the drag as seen on screen, not
      // the world axes.
      float dir = mouseVel.heading2D() - cam.rdir;
      
      float dist = dist(prmx, prmy, rmx, rmy);
    
      // The impulse is horizontal, with size 0.8 times the virtual pointer travel since the last
      // frame, for example 8 for a travel of 10. Applying it 50 units above the centre also adds
      // spin.
      upperBody.applyImpulse(new Vector3f(cos(dir) * dist * .8f, 0, sin(dir) * dist * .8f), new Vector3f(0, -50, 0));
    }
    
    prmx = rmx;
    prmy = rmy;

    // A ball centre at y >= 0 has sunk to or below the flat grid level, which ends the round like
    // a contact with the grid does.
    if(upperPos.y >= 0 && interacting) {
      println(playTime);
      if(playTime > bestTime) {
        bestTime = playTime;
        
        high.put("high", new Long(bestTime).toString());
        try { high.flush(); } catch(Throwable t) {}
      }
      
      interacting = false;
      over = true;
    }

    if(over) {
      cam.camlight(0, .05f);

      // alerp snaps to its target once within 0.001, so the brightness reaches exactly 0 and this
      // branch is certain to run.
      if(cam.lightb == 0) {
        println("!");
        over = false;
        
        for(DrawObject drawer : drawers) {
          // Each drawer's thread is interrupted, so it is unregistered on its next draw; ceasing
          // this segment leads to done(), which builds Start and then a new Main.
          drawer.cease();
        }
        
        nextSeg = Start.class;
        nextTime = 10;
        cease();
        return;
      }
    } else {
      displayTime(playTime, ovrl);
    }
  }

  /**
   * Called from the tick callback during stepSimulation, and ends the round on the first contact
   * between the upper ball and the grid.
   */
  public void contactCallback(RigidBody objectA, RigidBody objectB) {
    if(((objectA == gridBody && objectB == upperBody) || (objectA == upperBody && objectB == gridBody)) && interacting) {
      println(playTime);
      if(playTime > bestTime) {
        bestTime = playTime;
        
        high.put("high", new Long(bestTime).toString());
        try { high.flush(); } catch(Throwable t) {}
      }
      interacting = false;
      over = true;
    }
  }
  
  public void displayTime(long ms, PGraphics context) {    
    context.beginDraw();
    
    context.background(0, 0);
    // Scales the 14-point font with the window width, by 2.16 at 720 pixels.
    context.scale(width * 0.003f);

    context.textMode(MODEL);
    context.textFont(geosans14);
    
    float ss = context.textAscent() + context.textDescent();

    // Formats as minutes'seconds''milliseconds; for example 83456 ms gives 83 s, 1 min, 23 s left
    // and 456 ms, shown as 1'23''456.
    int scs = floor(bestTime * .001f);
    int smc = floor(scs / 60);
    scs -= smc * 60;
    int rms = (int) bestTime % 1000;
    String str = smc + "'" + nf(scs, 2) + "''" + nf(rms, 3);
    
    scs = floor(ms * .001f);
    smc = floor(scs / 60);
    scs -= smc * 60;
    rms = (int) ms % 1000;
    str += "   " + smc + "'" + nf(scs, 2) + "''" + nf(rms, 3);
    
    context.text(str, 0, ss);

    context.endDraw();
    
    cam.pc.beginHUD();
    
    hint(DISABLE_OPENGL_ERRORS);
    noStroke();
    
    beginShape(QUADS);
    // NORMAL texture mode lets the 0..1 coordinates below map the whole overlay image onto the
    // quad.
    textureMode(NORMAL);
    texture(context);
    vertex(round(width * 0.62f), 0, 0, 0, 0);
    vertex(width, 0, 0, 1, 0);
    vertex(width, round(height * 0.1f), 0, 1, 1);
    vertex(round(width * 0.62f), round(height * 0.1f), 0, 0, 1);
    endShape();
    
    hint(ENABLE_OPENGL_ERRORS);
    
    cam.pc.endHUD();
  }
  
  public void keyEvent(processing.event.KeyEvent e) {
    if(keyCode == ESC || keyCode == KeyEvent.VK_PAUSE || key == 'p' || key == 'P') {
      // ESC goes through exitImp because exit() is overridden to do nothing.
      if(keyCode == ESC) { exitImp(); }
    
      // Pausing is refused after a round ends so the fade-out and the restart still happen. esca
      // marks a key pause for the resume check in disp.
      if(!over) {
        esca = true;
        playing = false;
      }
    }
  }
}

class Cam extends DrawObject {
  PeasyCam pc;
  PVector look, pos;
  PVector delta;
  float rdir, lightb;
  boolean light = true;

  Cam(PApplet p, double dist) {
    pc = new PeasyCam(p, dist);
    pc.setResetOnDoubleClick(false);
    // With mouse control off, the camera moves only through camrot, and the mouse is left free for
    // steering the ball.
    pc.setMouseControlled(false);
    lightb = 0;
    rdir = 0;
    look = new PVector(); pos = new PVector(); delta = new PVector();
  }
  
  public void disp() {
    camread();
    if(light) {
      // The directional light shines along the view direction, with brightness lightb, which Main
      // fades up, down and to zero.
      directionalLight(lightb, lightb, lightb, delta.x, delta.y, delta.z);
      // A dim bluish point light placed 500 units above the origin, in the -y direction.
      pointLight(lightb * 0.1f, lightb * 0.1f, lightb * 0.2f, 0, -500, 0);
    }

    fill(132, 164, 196);
    pc.beginHUD();
    rect(0,0,width,height);
    pc.endHUD();
  }
  
  public void camread() {
    look.set(pc.getLookAt());
    pos.set(pc.getPosition());
    // delta is replaced each call by the unit vector from the camera position to its look-at
    // point.
    delta = PVector.sub(look, pos);
    delta.normalize();
  }
  
  public void camrot(float x, float y, float z, Vector3D lookAt, float ease) {
    // Eases the yaw toward the direction from the upper ball to the lower ball in the x/z plane,
    // the short way around. The pitch is fixed by z.
    float to = atan2(y, x);
    // The target is moved by whole turns to lie within PI of rdir. For example, rdir 3 and target
    // -3 give round(-0.955) = -1, so the target becomes about 3.283.
    rdir = alerp(rdir, to - TWO_PI * round((to - rdir) / TWO_PI), ease);

    // Duration 0 applies the new state at once; the smoothing comes only from alerp.
    pc.setState(new CameraState(new Rotation(RotationOrder.YXZ, rdir, z, 0),
            lookAt,
            pc.getDistance()), 0);
  }
  
  public void camlight(float to, float ease) {
    lightb = alerp(lightb, to, ease);
  }
  
  /**
   * Moves the fraction ease of the gap per call, for example 255 toward 0 with 0.05 gives 242.25,
   * and returns the target exactly once the gap is under 0.001.
   */
  public float alerp(float from, float to, float ease) {
    if(abs(from - to) < .001f) return to;
    
    return from + (to - from) * ease;
  }
}

class Body extends RigidBody{
  DynamicsWorld world;
  DrawObject drawer;
  Transform wtrans;
  RigidBodyConstructionInfo rbInfo;
  
  Body(DynamicsWorld world, CollisionShape shape, float mass, Vector3f origin) {
    this(world, shape, mass, origin, true);
  }
  
  Body(DynamicsWorld world, CollisionShape shape, float mass, Vector3f origin, boolean computeInertia) {
    super(UsingCI.from(shape, mass, origin, computeInertia));
    this.world = world;
    wtrans = new Transform();
  }
  
  public void updateTrans() {
    // Copies the motion state's current transform into the reused wtrans, so the vectors and
    // matrices returned below are this body's shared fields and change on the next call.
    this.wtrans = getMotionState().getWorldTransform(this.wtrans);
  }
  
  public Matrix3f getBasis() {
    this.updateTrans();
    return this.wtrans.basis;
  }
  
  public Vector3f getPos() {
    this.updateTrans();
    return this.wtrans.origin;
  }
  
  /**
   * A body joins the simulation only here, so a Body that is never given a drawer is never
   * simulated.
   */
  public void addUsing(DrawObject drawer) {
    this.drawer = drawer;
    world.addRigidBody(this);
  }
}

static class UsingCI {
  public static RigidBodyConstructionInfo from(CollisionShape shape, float mass, Vector3f origin, boolean computeInertia) {
    Transform startTransform = new Transform();
    // A null origin leaves the start transform unused and the default motion state at the
    // identity.
    if(origin != null)
      startTransform.origin.set(origin);

    Vector3f localInertia = new Vector3f(0, 0, 0);
    // When inertia is not computed it stays zero, as used for the static grid.
    if(computeInertia)
      shape.calculateLocalInertia(mass, localInertia);

    DefaultMotionState myMotionState = origin != null ? new DefaultMotionState(startTransform) : new DefaultMotionState();
    RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(mass, myMotionState, shape, localInertia);
    
    return rbInfo;
  }
}

class QuadGrid {
  ArrayList<PVector> data;
  ArrayList<int[]> quads;
  float cellw, cellh;
  int ww, hh, vv;
  
  QuadGrid(float cellw, float cellh, int ww, int hh) {
    this.cellw = cellw;
    this.cellh = cellh;
    this.ww = ww;
    this.hh = hh;
    vv = (ww + 1) * (hh + 1);
    data = new ArrayList<PVector>();
    quads = new ArrayList<int[]>();
    
    init();
  }
  
  /**
   * Each quad is keyed by its top-left vertex. The test reads x from the previous index, so it
   * skips indices in the last column (i % 21 == 20), and the bound on i skips the last row. That
   * leaves 20 quads per row, listed in order around the cell.
   */
  public void init() {
    float startx = -cellw * ww * 0.5f;
    float startz = -cellh * hh * 0.5f;
    int x = 0, y = 0;

    for(int i = 0; i < vv; i++) {
      if(i < (ww + 1) * hh && x != ww - 1)
        quads.add(new int[]{i, i + 1, i + ww + 2, i + ww + 1});
      
      x = i % (ww + 1);
      y = floor(i / (ww + 1));
      
      data.add(new PVector(startx + cellw * x, 0, startz + cellh * y));
    }
  }
  
  /**
   * True when the average x/z of the quad's corners lies strictly inside a w by h rectangle
   * centred on the origin; heights are ignored.
   */
  public boolean centerIn(float w, float h, int[] quad) {
    float mx = 0, mz = 0;
    
    for(int i : quad) {
      PVector pt = data.get(i);
      mx += pt.x;
      mz += pt.z;
    }
    
    mx *= 1. / quad.length;
    mz *= 1. / quad.length;

    return mx > -w * 0.5 && mx < w * 0.5 && mz > -h * 0.5 && mz < h * 0.5;
  }
  
  /**
   * Splits each quad a,b,c,d into triangles a,b,c and c,d,a, keeping the same winding.
   */
  public int[] triInds() {
    int[] triInds = new int[0];
    
    for(int[] quad : quads) {
      triInds = append(triInds, quad[0]);
      triInds = append(triInds, quad[1]);
      triInds = append(triInds, quad[2]);
      triInds = append(triInds, quad[2]);
      triInds = append(triInds, quad[3]);
      triInds = append(triInds, quad[0]);
    }
    
    return triInds;
  }
}

public static void main(String[] ss) {
  // Starts the sketch through Processing's launcher with a light grey window background.
  PApplet.main(new String[]{"--bgcolor=#F0F0F0", "BalanceBalls4r02"});
}

}
