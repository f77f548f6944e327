/*
 * Runs a tick-driven queue of game events and builds the short-array commands and draw requests
 * that animate battles, dialogs, experience gains and rewards. Each call to process handles one
 * queued Scheduler. It first counts down the event's delay, then acts by type, and either removes
 * the event from events, adds it to the private finished list, or leaves it to be polled again.
 * runPhase, reached through types 28 and 29, copies the event's units and flags into static fields
 * such as active, source, flipped and moveIndex, and animateMove, queueDraw, scrollBy and
 * resolveCombat read those fields. loadTable sets the per-stage reward rows that checkReward
 * scans, and buildTriggerList collects the cells tryTrigger matches; both mark used entries as
 * bits in int masks.
 */
import java.util.Vector;

public final class Scheduler
{
    /**
     * Pending events. Each process call handles the one event passed to it; types 4, 7, 30 and 31
     * and the helpers advance and runPhase take events out of this Vector.
     */
    public static Vector events;
    /**
     * Events that reached their end in process or requeue. Because it is private, clearAll is the
     * only place that empties it.
     */
    private static Vector finished;
    /**
     * Selects the branch in process; a type with no case does nothing on each tick and stays
     * queued.
     */
    private byte type;
    /**
     * Ticks to wait before process acts; a delay of 2 makes the event act on its third process
     * call.
     */
    private short delay;
    /**
     * For type 7 the text id passed to showUnitInfo; for type 17 the value written into the unit's
     * info slot 0.
     */
    private short param;
    /**
     * A byte: the unit id for types 7, 16 and 17, the day threshold for type 22, and the cursor
     * column for type 5.
     */
    private byte value;
    /**
     * Remaining ticks for types 1, 4, 23 and 30 and for advance; in runPhase it is the index of
     * the current animation stage.
     */
    private int count;
    /**
     * The unit the event acts on; runPhase copies it into source.
     */
    public Unit target;
    /**
     * In runPhase, a countdown of wait ticks before the next stage; in type 1, an alternating 0/1
     * used for blinking.
     */
    public int phase;
    /**
     * Second unit of the event; runPhase copies it into active, and type 13 removes it from
     * Unit.units when advance finishes.
     */
    public Unit partner = null;
    /**
     * One-shot flag that lets types 3 and 6 tell their first tick from later ones.
     */
    private boolean done;
    /**
     * Tick counter for stage 0 of the fight-scene sequence in runPhase, which moves on once it
     * reaches 10.
     */
    private int steps;
    /**
     * True from scheduleUnitInfo until process runs the last queued type 7 event.
     */
    public static boolean busy;
    /**
     * Command arrays whose element 0 is an opcode: 1 score, 2 stat growth, 3 plain command, 5
     * experience, 6 dialog, 8 scroll.
     */
    public static Vector commands;
    /**
     * Copied from the event's rounds by runPhase and passed to scrollBy by animateMove.
     */
    public static int moveIndex;
    public int rounds = 0;
    /**
     * Text built by queueScore from string 35 and the elapsed day count.
     */
    public static String message;
    /**
     * Battle positions restored in fight-scene stage 8; the unit on the right side is placed at
     * screenWidth - startX.
     */
    public static int startX;
    public static int startY;
    /**
     * Draw requests as short arrays whose element 0 is a draw opcode; each addition also sets
     * drawPending.
     */
    public static Vector drawQueue;
    /**
     * Passed as the draw opcode by animateMove; on the fight scene a nonzero kind also skips
     * stages 2, 3 and 7 of runPhase.
     */
    public byte kind;
    /**
     * Copied into reverse by runPhase.
     */
    public boolean quick = false;
    /**
     * Copied into skipAnim and, at the pause stage, into waiting by runPhase.
     */
    public boolean alt = false;
    /**
     * The unit drawn and scrolled at; runPhase sets it to the event's partner, and scrollTo sets
     * it to Unit.target.
     */
    public static Unit active;
    /**
     * The acting unit; runPhase sets it to the event's target, and animateMove reads its weaponId.
     */
    public static Unit source;
    public static boolean reverse;
    /**
     * Set by runPhase when the target is left of the partner, or at the same x while not on team
     * 2; it picks which side units move to and the 24 px left shift of draws.
     */
    public static boolean flipped;
    public static boolean skipAnim;
    public static boolean waiting;
    public static boolean animating = false;
    public static boolean tutorialLock;
    /**
     * Set whenever something is added to drawQueue; runPhase waits in a stage until it is false
     * again.
     */
    public static boolean drawPending = false;
    public static int cursorX;
    public static int cursorY;
    public static boolean inBattle = false;
    /**
     * Holds the remaining wait ticks while runPhase counts down its phase.
     */
    public static int waitFrames = 0;
    /**
     * resolveCombat does nothing while this is false.
     */
    public static boolean enabled;
    /**
     * Passed to Unit.getAttackPower for single-target experience in resolveCombat.
     */
    public static boolean hardMode;
    /**
     * Set by resolveCombat when the unit's experience plus the gain reaches 100.
     */
    private static boolean levelUp;

    // Rows of {kind, col, row, value}; kind 1 pays value * 1000 money, others unlock item "value".
    private static byte[][] rewardTable;

    /**
     * Bit i marks reward row i as claimed; loadTable(false) clears it.
     */
    public static int rewardFlags;
    /**
     * Bit n is set by markFinished and tested by isFinished.
     */
    public static int finishedFlags;
    /**
     * {col, row} pairs of every trigger cell in the order buildTriggerList scanned them, or null
     * when the map has none.
     */
    private static byte[][] triggerCells;
    /**
     * Bit i marks triggerCells[i] as used, so the bits only mean something for the list they were
     * set against.
     */
    public static int triggerFlags;

    /**
     * Leaves delay 0, so the event acts on its first process call; count, target and the other
     * fields stay at their defaults.
     */
    public Scheduler(final byte type)
    {
        this.type = type;
    }

    /**
     * The type argument is not read; every event built here is type 7. value keeps only the low 8
     * bits of its argument, so 300 becomes 44.
     */
    private Scheduler(final byte type, final int value, final int param) {
        this.type = 7;
        this.value = (byte)value;
        this.param = (short)param;
    }

    /**
     * delay is truncated to a short. addAction builds type 4 events and addLock builds type 30
     * events through this constructor.
     */
    public Scheduler(final byte type, final int delay, final int count, final Unit target) {
        this.type = type;
        this.delay = (short)delay;
        this.count = count;
        this.target = target;
    }

    /**
     * Sets busy until the last queued type 7 event plays; that event calls
     * GameState.showUnitInfo(unitId, textId). An index of -1 appends. Any other index is an insert
     * index and must be within 0..events.size(), or Vector throws.
     */
    public static final void scheduleUnitInfo(final int unitId, final int textId, final int index) {
        Scheduler.busy = true;
        final Scheduler obj = new Scheduler((byte)7, unitId, textId);
        if (index != -1) {
            Scheduler.events.insertElementAt(obj, index);
            return;
        }
        Scheduler.events.addElement(obj);
    }

    /**
     * Queues nothing when Unit.findUnitAt returns a unit for the target's cell. n is not read, and
     * n2 becomes the count of ticks the event runs.
     */
    public static final void addAction(final int n, final int n2, final Unit target) {
        final Unit unitAt = Unit.findUnitAt(target.col, target.row);
        if (unitAt != null) {
            return;
        }
        // Removal happens when --count lands exactly on 0, so n2 must be at least 1 for this event
        // ever to leave events.
        final Scheduler obj = new Scheduler((byte)4, 0, n2, target);
        Scheduler.events.addElement(obj);
    }

    /**
     * n and n2 are not read; the event clears the unit's active flag and keeps the cursor on it
     * for three ticks, then removes itself.
     */
    public static final void addLock(final int n, final int n2, final Unit unit) {
        Scheduler.events.addElement(new Scheduler((byte)30, 0, 3, unit));
    }

    // Runs one tick of an event; finished events are collected in the finished list.
    public static final void process(final Scheduler obj) {
        if (obj.delay > 0) {
            --obj.delay;
            return;
        }
        // Types 2, 3, 13 and 14 never reach finished. Any type without a case, and type 14, does
        // nothing on its tick.
        switch (obj.type) {
            // Keeps the cursor on the target and marks it active once per tick. With count 3 it
            // removes itself on the third tick.
            case 4: {
                if (obj.target == null) {
                    Scheduler.events.removeElement(obj);
                    break;
                }
                Unit.setCursorUnit(obj.target);
                obj.target.active = true;
                if (--obj.count == 0) {
                    Scheduler.events.removeElement(obj);
                    break;
                }
                break;
            }
            // One-shot: moves the cursor to column value, row 0, and is collected on the same
            // tick.
            case 5: {
                Unit.setCursorPos(obj.value, 0);
                Scheduler.finished.addElement(obj);
                break;
            }
            // On its first tick it centers the cursor on Unit.lastHit when one is set; after that
            // advance moves it toward its end.
            case 6: {
                if (!obj.done) {
                    if (Unit.lastHit != null) {
                        Unit.setCursorPos(Unit.lastHit.col, Unit.lastHit.row);
                    }
                    obj.done = true;
                }
                if (advance(obj)) {
                    Scheduler.finished.addElement(obj);
                    break;
                }
                break;
            }
            // Mirror of type 4: clears the target's active flag on each tick until count reaches
            // 0.
            case 30: {
                if (obj.target == null) {
                    Scheduler.events.removeElement(obj);
                    break;
                }
                Unit.setCursorUnit(obj.target);
                obj.target.active = false;
                if (--obj.count == 0) {
                    Scheduler.events.removeElement(obj);
                    break;
                }
                break;
            }
            // A plain timer: count 0 or less is collected on the first tick, and count 3 on the
            // third.
            case 23: {
                --obj.count;
                if (obj.count <= 0) {
                    Scheduler.finished.addElement(obj);
                    break;
                }
                break;
            }
            // Polls info slot 0 of unit value on each tick. A reply of 999 ends the wait, 0 hands
            // the event to requeue, and any other value leaves it to be polled again.
            case 16: {
                final int queryUnitValue = Unit.getUnitInfo(obj.value, 0);
                if (queryUnitValue == 999) {
                    Scheduler.finished.addElement(obj);
                    break;
                }
                boolean b = false;
                if (queryUnitValue == 0) {
                    b = true;
                }
                if (b) {
                    requeue(obj);
                    break;
                }
                break;
            }
            // One-shot write of param into info slot 0 of unit value.
            case 17: {
                Unit.setUnitInfo(obj.value, 0, obj.param);
                Scheduler.finished.addElement(obj);
                break;
            }
            // Type 28 runs the longer battle sequence and type 29 the shorter one; on screen 12
            // both use the fight-scene sequence.
            case 28: {
                runPhase(obj, false);
                break;
            }
            case 29: {
                runPhase(obj, true);
                break;
            }
            // Once advance reports the end, the partner unit leaves Unit.units and the active
            // array is rebuilt from the list.
            case 13: {
                if (advance(obj)) {
                    Unit.units.removeElement(obj.partner);
                    Unit.rebuildActiveArray();
                    break;
                }
                break;
            }
            // A null target ends the event. A target inside the map, for example col 5 on a
            // 20-wide map, goes to requeue; col 20 or -1 keeps it waiting.
            case 20: {
                if (obj.target == null) {
                    Scheduler.finished.addElement(obj);
                    break;
                }
                if (obj.target.col >= 0 && obj.target.col < GameState.mapWidth && obj.target.row >= 0 && obj.target.row < GameState.mapHeight) {
                    requeue(obj);
                    break;
                }
                break;
            }
            // Stays queued only while Unit.spawnSlot is 18.
            case 31: {
                if (Unit.spawnSlot != 18) {
                    Scheduler.events.removeElement(obj);
                }
                break;
            }
            // Blinks the target: phase alternates 0 and 1, and the unit shows as active on phase 0
            // while it has moveLeft. With count 2 it toggles twice and is collected on the third
            // tick, when count becomes -1.
            case 1: {
                if (--obj.count < 0) {
                    Scheduler.finished.addElement(obj);
                    break;
                }
                ++obj.phase;
                obj.phase &= 0x1;
                if (obj.target.moveLeft > 0) {
                    obj.target.active = (obj.phase == 0);
                    break;
                }
                break;
            }
            // Waits until the elapsed day count passes value; with value 5 it moves to requeue on
            // day 6.
            case 22: {
                if (GameState.elapsedDays > obj.value) {
                    requeue(obj);
                    break;
                }
                break;
            }
            // Only records that its first tick has happened; the event is never removed here.
            case 3: {
                if (!obj.done) {
                    obj.done = true;
                    break;
                }
                break;
            }
            // While any unit on side 0 and team 2 still has moveLeft, the return ends this tick
            // with the event left queued.
            case 9: {
                for (int size = Unit.units.size(), i = 0; i < size; ++i) {
                    final Unit unit = (Unit)Unit.units.elementAt(i);
                    if (unit.side == 0 && unit.team == 2 && unit.moveLeft > 0) {
                        return;
                    }
                }
                requeue(obj);
                break;
            }
            // Runs advance and then falls into case 14, whose break ends the tick.
            case 2: {
                advance(obj);
            }
            case 14: {
                break;
            }
            // After removing itself, the event clears busy only if no other type 7 event is still
            // queued, so a chain of unit info texts keeps busy set until the last one plays.
            case 7: {
                GameMIDlet.gameScreen.showUnitInfo(obj.value, obj.param);
                Scheduler.events.removeElement(obj);
                boolean noneLeft = true;
                for (int j = 0; j < Scheduler.events.size(); ++j) {
                    if (((Scheduler)Scheduler.events.elementAt(j)).type == 7) {
                        noneLeft = false;
                        break;
                    }
                }
                if (noneLeft) {
                    Scheduler.busy = false;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Returns true, with the event removed, when count is already 0 or below or reaches 0 on this
     * tick; otherwise it recenters the view on the partner. The partner must be non-null whenever
     * count is positive.
     */
    private static final boolean advance(final Scheduler obj) {
        if (obj.count <= 0) {
            Scheduler.events.removeElement(obj);
            return true;
        }
        final Unit partner = obj.partner;
        partner.pixelY = partner.pixelY;
        if (obj.phase == 0) {
            obj.partner.row = (byte)obj.partner.row;
        }
        GameState.centerOn(obj.partner.pixelX, obj.partner.pixelY);
        ++obj.phase;
        if (obj.phase >= 0) {
            obj.phase = 0;
        }
        // count 3 gives two false returns and then true on the third call.
        --obj.count;
        if (obj.count <= 0) {
            Scheduler.events.removeElement(obj);
            return true;
        }
        return false;
    }

    /**
     * Its only effect on the queues is adding the given event to finished.
     */
    private static final void requeue(final Scheduler scheduler) {
        Scheduler scheduler2 = null;
        for (int i = 0, size = Scheduler.events.size(); i < size; ++i) {
            scheduler2 = (Scheduler)Scheduler.events.elementAt(i);
            if (scheduler2.delay >= 0 && scheduler2.delay < 100) {
                scheduler2.delay = scheduler2.delay;
            }
        }
        Scheduler.finished.addElement(scheduler);
    }

    /**
     * Builds {3, n2, n3, 0, n5}; n and n4 are not stored.
     */
    public static final void queueCommand(final int n, final int n2, final int n3, final int n4, final int n5) {
        final short[] obj = new short[5];
        obj[0] = 3;
        obj[1] = (short)n2;
        obj[2] = (short)n3;
        obj[3] = 0;
        obj[4] = (short)n5;
        Scheduler.commands.addElement(obj);
    }

    /**
     * Builds the 7-element opcode 8 scroll command {8, x, y, 0, n5, n6, n7}; n and n4 are not
     * stored.
     */
    private static void queueCommandLong(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final short[] obj = new short[7];
        obj[0] = 8;
        obj[1] = (short)n2;
        obj[2] = (short)n3;
        obj[3] = 0;
        obj[4] = (short)n5;
        obj[5] = (short)n6;
        obj[6] = (short)n7;
        Scheduler.commands.addElement(obj);
    }

    /**
     * Queues a scroll anchored 24 px below the active unit, with moveLeft + n clamped to
     * 0..maxHp. For example, moveLeft 3 with n -5 gives 0, and moveLeft 3 with n 4 and maxHp 5
     * gives 5. Scheduler.active must be set. The last field, 0, distinguishes this from scrollTo.
     */
    public static final void scrollBy(final int n) {
        int moveLeft = Scheduler.active.moveLeft + n;
        if (moveLeft < 0) {
            moveLeft = 0;
        }
        if (moveLeft > Scheduler.active.maxHp) {
            moveLeft = Scheduler.active.maxHp;
        }
        queueCommandLong(8, Scheduler.active.pixelX, Scheduler.active.pixelY + 24, 0, n, moveLeft, 0);
    }

    /**
     * Same as scrollBy, but it first sets active to Unit.target and queues nothing when that is
     * null; the last field is 1. n2 is not read.
     */
    public static final void scrollTo(final int n, final int n2) {
        Scheduler.active = Unit.target;
        if (Scheduler.active == null) {
            return;
        }
        int moveLeft = Scheduler.active.moveLeft + n;
        if (moveLeft < 0) {
            moveLeft = 0;
        }
        if (moveLeft > Scheduler.active.maxHp) {
            moveLeft = Scheduler.active.maxHp;
        }
        queueCommandLong(8, Scheduler.active.pixelX, Scheduler.active.pixelY + 24, 0, n, moveLeft, 1);
    }

    /**
     * n is not read; the command is {1, 0, 0, 0} and the text goes through the static message
     * field.
     */
    public static final void queueScore(final int n) {
        Scheduler.message = TextResources.getStringWithArg(35, String.valueOf(GameState.elapsedDays));
        final short[] obj = new short[4];
        obj[0] = 1;
        obj[1] = 0;
        obj[2] = 0;
        obj[3] = 0;
        Scheduler.commands.addElement(obj);
    }

    /**
     * Passes s and the screen width to GameState.setMessage, then queues {6, n2 + 30, n3, 0, n4,
     * n5}; for example, n2 2 becomes 32. n is not read.
     */
    public static final void queueDialog(final int n, final String s, final int n2, final int n3, final int n4, final int n5) {
        GameState.setMessage(s, GameState.screenWidth);
        final short[] obj = new short[6];
        obj[0] = 6;
        obj[1] = (short)(n2 + 30);
        obj[2] = (short)n3;
        obj[3] = 0;
        obj[4] = (short)n4;
        obj[5] = (short)n5;
        Scheduler.commands.addElement(obj);
    }

    /**
     * Queues an opcode 2 array with one entry per stat, then a 0 and b as 1 or 0. With b true the
     * entries are copied from the job's row; otherwise each entry is 1 only for a stat that rolls
     * a growth.
     */
    public static final void queueMoves(final int n, final Unit unit, final boolean b) {
        final byte[] buildStats = Unit.buildStats(unit, unit.id, unit.job);
        final short[] obj = new short[buildStats.length + 3];
        obj[0] = 2;
        if (b) {
            // The job row must be at least as long as buildStats, or the copy throws.
            final byte[] growthTable = Unit.getJobRow(unit.job);
            for (int i = 0; i < buildStats.length; ++i) {
                obj[i + 1] = growthTable[i];
            }
        }
        else {
            // A stat grows when the roll succeeds and it is still below its cap.
            for (int j = 0, n2 = 0; j < buildStats.length; ++j, n2 = 0) {
                // A stat entry of 30 grows when this call returns 30 or less.
                final int e = GameState.distance(1, 100);
                if (e <= buildStats[j]) {
                    obj[j + 1] = 1;
                    n2 = 1;
                }
                // Indices 0 to 7 are atk, def, spd, mag, res, eva, maxHp
                // and maxMp, each capped by Unit.defaultDelays at the same index. Indices past
                // 7 have no cap check.
                switch (j) {
                    case 0: {
                        if (unit.atk >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (unit.def >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (unit.spd >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (unit.mag >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (unit.res >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (unit.eva >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (unit.maxHp >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (unit.maxMp >= Unit.defaultDelays[j]) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                }
                // The loop's update resets n2 to 0, so each stat starts from "no growth".
                if (n2 == 0) {
                    obj[j + 1] = 0;
                }
            }
        }
        obj[buildStats.length + 1] = 0;
        // The last element records whether the entries are a copied job row (1) or rolled growths
        // (0).
        obj[buildStats.length + 2] = (short)(b ? 1 : 0);
        Scheduler.commands.addElement(obj);
    }

    /**
     * The phase argument is not read; phase 5 makes runPhase wait four ticks and start the next
     * stage on the fifth.
     */
    private static void pauseTurn(final Scheduler scheduler, final int phase) {
        scheduler.target.tier = 2;
        scheduler.phase = 5;
    }

    /**
     * Phase 1 adds no wait: runPhase's next call decrements it to 0 and goes straight on to the
     * current stage.
     */
    private static void resumeTurn(final Scheduler scheduler, final int phase) {
        scheduler.target.tier = -1;
        scheduler.phase = 1;
    }

    /**
     * Draws 24 px below the active unit. On screen 12, the fight scene, it draws at the unit's own
     * y instead, shifted 24 px left when flipped. Only kind 2 continues past the draw: actions 36
     * and 37 queue a scroll by moveIndex, and other actions set a phase of 25.
     */
    private static void animateMove(final Scheduler scheduler) {
        int n = Scheduler.active.pixelX;
        int n2 = Scheduler.active.pixelY + 24;
        if (GameState.screenState == 12) {
            n = Scheduler.active.pixelX;
            if (Scheduler.flipped) {
                n = Scheduler.active.pixelX - 24;
            }
            n2 = Scheduler.active.pixelY;
        }
        queueDrawCommand(scheduler.kind, n, n2, 0);
        if (scheduler.kind != 2) {
            return;
        }
        if (Scheduler.source.weaponId == 36 || Scheduler.source.weaponId == 37) {
            scrollBy(Scheduler.moveIndex);
            if (Scheduler.skipAnim) {
                GameState.setLoadStep(5);
            }
            return;
        }
        scheduler.phase = 25;
    }

    /**
     * b is not read. The request is {10, x, y, 0, active.id}, placed by the same rule animateMove
     * uses; active must be set.
     */
    public static final void queueDraw(final byte b) {
        int n = Scheduler.active.pixelX;
        int n2 = Scheduler.active.pixelY + 24;
        if (GameState.screenState == 12) {
            n = Scheduler.active.pixelX;
            if (Scheduler.flipped) {
                n = Scheduler.active.pixelX - 24;
            }
            n2 = Scheduler.active.pixelY;
        }
        final int id = Scheduler.active.id;
        final short[] obj = new short[5];
        obj[0] = 10;
        obj[1] = (short)n;
        obj[2] = (short)n2;
        obj[3] = 0;
        obj[4] = (short)id;
        Scheduler.drawQueue.addElement(obj);
        Scheduler.drawPending = true;
    }

    /**
     * n4 is not read; element 3 is always 0.
     */
    public static final void queueDrawCommand(final int n, final int n2, final int n3, final int n4) {
        final short[] obj = new short[4];
        obj[0] = (short)n;
        obj[1] = (short)n2;
        obj[2] = (short)n3;
        obj[3] = 0;
        Scheduler.drawQueue.addElement(obj);
        Scheduler.drawPending = true;
    }

    // Steps the battle animation of one event; returns true when it is done.
    private static boolean runPhase(final Scheduler scheduler, final boolean b) {
        // These copies make the event's units and options visible to animateMove, scrollBy and
        // queueDraw, which read only the static fields.
        GameMIDlet.gameScreen.refresh();
        Scheduler.source = scheduler.target;
        Scheduler.active = scheduler.partner;
        Scheduler.reverse = scheduler.quick;
        Scheduler.skipAnim = scheduler.alt;
        Scheduler.moveIndex = scheduler.rounds;
        // Target at x 30 and partner at x 100 gives flipped true; equal x gives true unless the
        // target is on team 2.
        Scheduler.flipped = false;
        if (scheduler.target.pixelX < scheduler.partner.pixelX) {
            Scheduler.flipped = true;
        }
        else if (scheduler.target.pixelX == scheduler.partner.pixelX && scheduler.target.team != 2) {
            Scheduler.flipped = true;
        }
        // Waits while the countdown is above 1. Phase 5 gives four waiting calls, each storing the
        // remainder in waitFrames (4, 3, 2, 1), and the stage runs on the fifth call.
        if (scheduler.phase > 0 && --scheduler.phase > 0) {
            Scheduler.waitFrames = scheduler.phase;
            return false;
        }
        // Fight-scene sequence: stage 0 holds for nine ticks, 1 pauses, 2 resumes, 3 lunges beside
        // the partner, 4 draws, 5 waits for the draw, 6 pauses, 7 resumes, 8 restores positions,
        // and any later count ends the event.
        if (GameState.screenState == 12) {
            switch (scheduler.count) {
                case 0: {
                    // Ticks with steps 1 to 9 set the tier; the tick that reaches 10 moves on to
                    // stage 1.
                    ++scheduler.steps;
                    if (scheduler.steps < 10) {
                        if (GameState.highlighted) {
                            scheduler.target.tier = 0;
                            break;
                        }
                        scheduler.target.tier = 1;
                        break;
                    }
                    else {
                        ++scheduler.count;
                        break;
                    }
                }
                case 1: {
                    Scheduler.waiting = scheduler.alt;
                    pauseTurn(scheduler, 5);
                    ++scheduler.count;
                    // With a nonzero kind, count goes from 1 to 4, skipping the resume and lunge
                    // stages.
                    if (scheduler.kind != 0) {
                        scheduler.count += 2;
                        break;
                    }
                    break;
                }
                case 2: {
                    Scheduler.waiting = false;
                    resumeTurn(scheduler, 1);
                    ++scheduler.count;
                    break;
                }
                case 3: {
                    Scheduler.waiting = false;
                    scheduler.target.tier = 3;
                    if (Scheduler.flipped) {
                        // Places the target 53 px beside the partner: to its left when flipped, to
                        // its right otherwise. For a partner at x 150 that is 97 or 203.
                        scheduler.target.pixelX = scheduler.partner.pixelX - 48 - 5;
                    }
                    else {
                        scheduler.target.pixelX = scheduler.partner.pixelX + 48 + 5;
                    }
                    // Phase 2 gives one waiting tick before stage 4.
                    scheduler.phase = 2;
                    ++scheduler.count;
                    break;
                }
                case 4: {
                    Scheduler.waiting = false;
                    scheduler.target.tier = 3;
                    animateMove(scheduler);
                    ++scheduler.count;
                    break;
                }
                case 5: {
                    // Stays in this stage until drawPending is cleared.
                    if (!Scheduler.drawPending) {
                        ++scheduler.count;
                        break;
                    }
                    break;
                }
                case 6: {
                    scheduler.target.tier = 2;
                    scheduler.phase = 3;
                    ++scheduler.count;
                    // A nonzero kind jumps from 6 to 8, skipping the second resume.
                    if (scheduler.kind != 0) {
                        ++scheduler.count;
                        break;
                    }
                    break;
                }
                case 7: {
                    resumeTurn(scheduler, 1);
                    ++scheduler.count;
                    break;
                }
                case 8: {
                    scheduler.target.tier = 0;
                    scheduler.partner.tier = 0;
                    if (Scheduler.flipped) {
                        // Sends each unit back to its side: with startX 40 on a 240-wide screen,
                        // one goes to x 40 and the other to x 200, both at startY.
                        scheduler.target.pixelX = Scheduler.startX;
                        scheduler.target.pixelY = Scheduler.startY;
                        scheduler.partner.pixelX = GameState.screenWidth - Scheduler.startX;
                        scheduler.partner.pixelY = Scheduler.startY;
                    }
                    else {
                        scheduler.target.pixelX = GameState.screenWidth - Scheduler.startX;
                        scheduler.target.pixelY = Scheduler.startY;
                        scheduler.partner.pixelX = Scheduler.startX;
                        scheduler.partner.pixelY = Scheduler.startY;
                    }
                    // Phase 6 gives five waiting ticks before the default stage removes the event.
                    scheduler.phase = 6;
                    ++scheduler.count;
                    break;
                }
                default: {
                    Scheduler.events.removeElement(scheduler);
                    return true;
                }
            }
            return false;
        }
        // Short sequence: stage 0 starts the battle and disables input, 2 queues draw opcode 12
        // below the active unit, 3 waits for it to finish, 5 resets both tiers, and 1 and 4 only
        // advance.
        if (b) {
            switch (scheduler.count) {
                case 0: {
                    Scheduler.inBattle = true;
                    GameState.inputEnabled = false;
                    ++scheduler.count;
                    break;
                }
                case 1: {
                    ++scheduler.count;
                    break;
                }
                case 2: {
                    Scheduler.waiting = false;
                    queueDrawCommand(12, Scheduler.active.pixelX, Scheduler.active.pixelY + 24, 0);
                    ++scheduler.count;
                    break;
                }
                case 3: {
                    if (!Scheduler.drawPending) {
                        ++scheduler.count;
                        break;
                    }
                    break;
                }
                case 4: {
                    ++scheduler.count;
                    break;
                }
                case 5: {
                    scheduler.target.tier = 0;
                    scheduler.partner.tier = 0;
                    scheduler.phase = 2;
                    ++scheduler.count;
                    break;
                }
                default: {
                    Scheduler.events.removeElement(scheduler);
                    return true;
                }
            }
            return false;
        }
        // Long sequence off the fight scene: start with the tier chosen by GameState.highlighted,
        // pause, draw the move, wait for the draw, pause again, then reset both tiers and end.
        switch (scheduler.count) {
            case 0: {
                Scheduler.inBattle = true;
                GameState.inputEnabled = false;
                if (GameState.highlighted) {
                    scheduler.target.tier = 0;
                }
                else {
                    scheduler.target.tier = 1;
                }
                ++scheduler.count;
                break;
            }
            case 1: {
                Scheduler.waiting = scheduler.alt;
                pauseTurn(scheduler, 5);
                ++scheduler.count;
                break;
            }
            case 2: {
                Scheduler.waiting = false;
                scheduler.target.tier = 3;
                animateMove(scheduler);
                ++scheduler.count;
                break;
            }
            case 3: {
                if (!Scheduler.drawPending) {
                    ++scheduler.count;
                    break;
                }
                break;
            }
            case 4: {
                scheduler.target.tier = 2;
                scheduler.phase = 3;
                ++scheduler.count;
                break;
            }
            case 5: {
                scheduler.target.tier = 0;
                scheduler.partner.tier = 0;
                scheduler.phase = 2;
                ++scheduler.count;
                break;
            }
            default: {
                Scheduler.events.removeElement(scheduler);
                return true;
            }
        }
        return false;
    }

    /**
     * Awards experience to the unit of the pair that is not on team 2. It does nothing when
     * scoring is disabled, when both units are on team 2, or when that unit is at level 19. source
     * and active must be set.
     */
    public static final void resolveCombat() {
        Unit unit = null;
        Unit unit2 = null;
        if (!Scheduler.enabled) {
            return;
        }
        if (Scheduler.source.team == 2 && Scheduler.active.team == 2) {
            return;
        }
        if (Scheduler.source.team == 2) {
            unit = Scheduler.active;
            unit2 = Scheduler.source;
        }
        else {
            unit = Scheduler.source;
            unit2 = Scheduler.active;
        }
        int n = 0;
        int n2 = 0;
        if (unit.level == 19) {
            return;
        }
        // For action modes 34 and 35 the gain is summed over GameState.targets: a target with no
        // moveLeft gives full power with the hard flag, others half power. The sum is capped at
        // 199.
        if (!unit.isActionMode35() && !unit.isActionMode34()) {
            n = Unit.getAttackPower(unit, unit2, Scheduler.hardMode);
        }
        else {
            for (int i = 0; i < GameState.targets.size(); ++i) {
                final Unit target = (Unit)GameState.targets.elementAt(i);
                if (target.moveLeft <= 0) {
                    n += Unit.getAttackPower(unit, target, true);
                }
                else {
                    n += Unit.getAttackPower(unit, target, false) / 2;
                }
            }
            if (n >= 199) {
                n = 199;
            }
        }
        // n2 is a quarter of the gain, but at least 1 when there is any gain; n 6 gives 1, n 40
        // gives 10, and n 0 leaves 0.
        if (n != 0 && (n2 = n / 4) < 1) {
            n2 = 1;
        }
        // Experience wraps at 100: exp 90 plus 25 gives 15 with a level-up. Exp 99 plus 199 gives
        // 98 and only one level-up.
        final int exp = (unit.exp + n) % 100;
        if (unit.exp + n >= 100) {
            Scheduler.levelUp = true;
        }
        else {
            Scheduler.levelUp = false;
        }
        Unit.setCursorUnit(unit);
        final int id = unit.id;
        // Queues {5, new experience, gain, 0, n2, unit id}; the new experience value travels in
        // this command.
        final short[] obj = new short[6];
        obj[0] = 5;
        obj[1] = (short)exp;
        obj[2] = (short)n;
        obj[3] = 0;
        obj[4] = (short)n2;
        obj[5] = (short)id;
        Scheduler.commands.addElement(obj);
        if (Scheduler.levelUp) {
            ++unit.level;
            // A level-up by a job 2 unit for which hasFollowUp(true) holds shows the dialog built
            // from its name and string 54, and stores the unit in Unit.target instead of rolling
            // growths.
            if (unit.hasFollowUp(true) && unit.job == 2) {
                queueDialog(6, new StringBuffer(String.valueOf(unit.name)).append(TextResources.getString(54)).toString(), 2, 1, 16777215, 16776960);
                Unit.target = unit;
                return;
            }
            queueMoves(2, unit, false);
        }
    }

    /**
     * Flags are kept when b is true and cleared otherwise. A stage with no case keeps the previous
     * table. In each stage, the spawnSpecial cell matches one reward row and is the cell
     * tryTrigger shows a text for, so the three must stay in step.
     */
    public static final void loadTable(final boolean b) {
        if (!b) {
            Scheduler.rewardFlags = 0;
        }
        switch (GameState.stage) {
            // Stage 0's first row pays 3 * 1000 = 3000 money at column 2, row 3. Stages 3, 4, 6, 7
            // and 8 call no spawnSpecial.
            case 0: {
                (Scheduler.rewardTable = new byte[4][])[0] = new byte[] { 1, 2, 3, 3 };
                Scheduler.rewardTable[1] = new byte[] { 0, 7, 3, 25 };
                Scheduler.rewardTable[2] = new byte[] { 0, 15, 11, 29 };
                Scheduler.rewardTable[3] = new byte[] { 0, 15, 12, 52 };
                Unit.spawnSpecial(7, 3, (byte)1);
                return;
            }
            case 1: {
                (Scheduler.rewardTable = new byte[9][])[0] = new byte[] { 0, 3, 3, 9 };
                Scheduler.rewardTable[1] = new byte[] { 0, 4, 3, 51 };
                Scheduler.rewardTable[2] = new byte[] { 0, 8, 2, 37 };
                Scheduler.rewardTable[3] = new byte[] { 1, 14, 4, 5 };
                Scheduler.rewardTable[4] = new byte[] { 0, 16, 4, 19 };
                Scheduler.rewardTable[5] = new byte[] { 0, 8, 8, 54 };
                Scheduler.rewardTable[6] = new byte[] { 0, 1, 11, 43 };
                Scheduler.rewardTable[7] = new byte[] { 0, 2, 11, 47 };
                Scheduler.rewardTable[8] = new byte[] { 0, 17, 15, 53 };
                Unit.spawnSpecial(16, 4, (byte)1);
                return;
            }
            case 2: {
                (Scheduler.rewardTable = new byte[5][])[0] = new byte[] { 0, 6, 9, 52 };
                Scheduler.rewardTable[1] = new byte[] { 0, 12, 14, 38 };
                Scheduler.rewardTable[2] = new byte[] { 0, 8, 15, 55 };
                Scheduler.rewardTable[3] = new byte[] { 0, 15, 14, 40 };
                Scheduler.rewardTable[4] = new byte[] { 0, 15, 5, 53 };
                Unit.spawnSpecial(12, 14, (byte)1);
                return;
            }
            case 3: {
                (Scheduler.rewardTable = new byte[8][])[0] = new byte[] { 0, 3, 0, 53 };
                Scheduler.rewardTable[1] = new byte[] { 0, 7, 14, 44 };
                Scheduler.rewardTable[2] = new byte[] { 0, 22, 10, 50 };
                Scheduler.rewardTable[3] = new byte[] { 1, 21, 12, 5 };
                Scheduler.rewardTable[4] = new byte[] { 0, 23, 13, 56 };
                Scheduler.rewardTable[5] = new byte[] { 0, 8, 4, 48 };
                Scheduler.rewardTable[6] = new byte[] { 0, 14, 8, 49 };
                Scheduler.rewardTable[7] = new byte[] { 0, 0, 0, 39 };
                return;
            }
            case 4: {
                (Scheduler.rewardTable = new byte[7][])[0] = new byte[] { 0, 10, 1, 20 };
                Scheduler.rewardTable[1] = new byte[] { 0, 3, 7, 51 };
                Scheduler.rewardTable[2] = new byte[] { 0, 16, 7, 47 };
                Scheduler.rewardTable[3] = new byte[] { 0, 17, 7, 48 };
                Scheduler.rewardTable[4] = new byte[] { 0, 16, 8, 49 };
                Scheduler.rewardTable[5] = new byte[] { 0, 18, 19, 46 };
                Scheduler.rewardTable[6] = new byte[] { 0, 19, 19, 45 };
                return;
            }
            case 5: {
                (Scheduler.rewardTable = new byte[4][])[0] = new byte[] { 0, 14, 2, 7 };
                Scheduler.rewardTable[1] = new byte[] { 0, 0, 1, 34 };
                Scheduler.rewardTable[2] = new byte[] { 0, 7, 6, 45 };
                Scheduler.rewardTable[3] = new byte[] { 0, 7, 7, 44 };
                Unit.spawnSpecial(14, 2, (byte)1);
                return;
            }
            case 6: {
                (Scheduler.rewardTable = new byte[2][])[0] = new byte[] { 0, 1, 16, 45 };
                Scheduler.rewardTable[1] = new byte[] { 0, 7, 16, 43 };
                return;
            }
            case 7: {
                // Kind 1 with value 100 pays 100000. A byte value caps a payout at 127000.
                Scheduler.rewardTable = new byte[][] { { 1, 5, 3, 100 } };
                return;
            }
            case 8: {
                (Scheduler.rewardTable = new byte[1][])[0] = new byte[] { 0, 9, 13, 44 };
                return;
            }
            case 9: {
                (Scheduler.rewardTable = new byte[4][])[0] = new byte[] { 0, 0, 7, 46 };
                Scheduler.rewardTable[1] = new byte[] { 0, 0, 18, 8 };
                Scheduler.rewardTable[2] = new byte[] { 0, 15, 15, 48 };
                Scheduler.rewardTable[3] = new byte[] { 0, 15, 17, 47 };
                Unit.spawnSpecial(0, 18, (byte)1);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * The first row on the unit's cell decides. A claimed row, or an unlock that fails, stops the
     * scan without setting a flag, so a failed unlock can be claimed again later.
     */
    public static final void checkReward(final Unit unit) {
        byte rewardKind = 0;
        byte col = 0;
        byte row = 0;
        byte rewardValue = 0;
        for (int i = 0; i < Scheduler.rewardTable.length; ++i) {
            rewardKind = Scheduler.rewardTable[i][0];
            col = Scheduler.rewardTable[i][1];
            row = Scheduler.rewardTable[i][2];
            rewardValue = Scheduler.rewardTable[i][3];
            if (unit.col == col && unit.row == row) {
                // Bit i of rewardFlags is row i; tables here have at most 9 rows, which fits the
                // int mask.
                if ((Scheduler.rewardFlags & 1 << i) == 0x0) {
                    if (rewardKind != 1) {
                        final boolean unlocked = showUnlock(unit, rewardValue);
                        if (unlocked) {
                            markTriggered(i);
                            return;
                        }
                        break;
                    }
                    // Row value 5 pays 5000, which is added to Unit.funds and shown in a dialog.
                    final int money = rewardValue * 1000;
                    Unit.funds += money;
                    queueDialog(6, new StringBuffer(String.valueOf(TextResources.getString(55))).append(String.valueOf(money)).append(TextResources.getString(56)).toString(), 2, 0, 16777215, 16776960);
                    markTriggered(i);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Bits past 31 would alias lower ones, because Java masks an int shift count to its low five
     * bits.
     */
    private static final void markTriggered(final int n) {
        Scheduler.rewardFlags |= 1 << n;
    }

    /**
     * Values of 41 and up go to the secondary slot and lower ones to the primary. If that fails,
     * the value is passed to Unit.enqueueItem. Returns false, after showing a dialog, only when
     * both fail. The item text is string item + 166, for example 218 for 52.
     */
    public static final boolean showUnlock(final Unit unit, final byte item) {
        boolean toStock = false;
        boolean toUnit;
        if (item >= 41) {
            toUnit = unit.addCommand(item);
        }
        else {
            toUnit = unit.addAction(item);
        }
        if (!toUnit) {
            toStock = Unit.enqueueItem(item);
        }
        // Reaching here means both the unit and the stock refused the item; the caller leaves the
        // row unclaimed.
        if (!toUnit && !toStock) {
            queueDialog(6, TextResources.getStringWithArg(59, TextResources.getString(45)), 2, 0, 16777215, 16777215);
            return false;
        }
        if (toUnit) {
            queueDialog(6, new StringBuffer(String.valueOf(TextResources.getString(55))).append(TextResources.getString(item + 166)).toString(), 2, 0, 16777215, 16776960);
        }
        if (toStock) {
            // The stock dialog passes 12 as its second argument, so its command carries 42 where
            // the unit dialog carries 32.
            queueDialog(6, new StringBuffer(String.valueOf(TextResources.getString(55))).append(TextResources.getString(item + 166)).append("\n").append(TextResources.getString(57)).append("\uff0c").append(TextResources.getStringWithArg(58, TextResources.getString(45))).toString(), 12, 0, 16777215, 16776960);
        }
        return true;
    }

    /**
     * The same shift rule as markFinished applies, so n must be in 0..31.
     */
    public static final boolean isFinished(final int n) {
        return (Scheduler.finishedFlags & 1 << n) != 0x0;
    }

    /**
     * GameState.count changes only the first time n is marked. n must be in 0..31; 1 << 32 equals 1
     * in Java, so 32 would alias bit 0.
     */
    public static final void markFinished(final int n) {
        if (isFinished(n)) {
            return;
        }
        GameState.count = n;
        Scheduler.finishedFlags |= 1 << n;
    }

    /**
     * With checkOnly true it only reports whether an unused trigger is at (col, row) and changes
     * nothing. With checkOnly false it also marks the trigger used and shows the stage's text for
     * unit 19 (GameState.showUnitInfo).
     * Returns false for triggers already used.
     */
    public static final boolean tryTrigger(final int col, final int row, final boolean checkOnly) {
        if (Scheduler.triggerCells == null) {
            return false;
        }
        // The map must still report the cell as a trigger; a listed cell that no longer does
        // returns false.
        if (!GameState.isTriggerCell(col, row)) {
            return false;
        }
        byte cellCol = 0;
        byte cellRow = 0;
        for (int i = 0; i < Scheduler.triggerCells.length; ++i) {
            cellCol = Scheduler.triggerCells[i][0];
            cellRow = Scheduler.triggerCells[i][1];
            // Bit i of triggerFlags follows the index in triggerCells, so each cell has exactly
            // one bit.
            if (cellCol == col && cellRow == row && (Scheduler.triggerFlags & 1 << i) == 0x0) {
                if (!checkOnly) {
                    // Only these five stage and cell pairs show a text; any other unused trigger
                    // is marked used silently.
                    if (GameState.stage == 0 && cellCol == 7 && cellRow == 3) {
                        GameMIDlet.gameScreen.showUnitInfo(19, 13);
                    }
                    if (GameState.stage == 1 && cellCol == 16 && cellRow == 4) {
                        GameMIDlet.gameScreen.showUnitInfo(19, 28);
                    }
                    if (GameState.stage == 2 && cellCol == 12 && cellRow == 14) {
                        GameMIDlet.gameScreen.showUnitInfo(19, 46);
                    }
                    if (GameState.stage == 5 && cellCol == 14 && cellRow == 2) {
                        GameMIDlet.gameScreen.showUnitInfo(19, 79);
                    }
                    if (GameState.stage == 9 && cellCol == 0 && cellRow == 18) {
                        GameMIDlet.gameScreen.showUnitInfo(19, 106);
                    }
                    Scheduler.triggerFlags |= 1 << i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the trigger list from the map; b keeps the used flags, which only stay valid if the
     * map's trigger cells are the same as before.
     */
    public static final void buildTriggerList(final boolean b) {
        if (!b) {
            Scheduler.triggerFlags = 0;
        }
        final Vector vector = new Vector();
        // Scans row by row, so cells (5,0) and (2,1) get indices 0 and 1.
        for (int i = 0; i < GameState.mapHeight; ++i) {
            for (int j = 0; j < GameState.mapWidth; ++j) {
                if (GameState.isTriggerCell(j, i)) {
                    // Coordinates are stored as bytes, so a column past 127 would wrap negative
                    // and never match.
                    final byte[] obj = { (byte)j, (byte)i };
                    vector.addElement(obj);
                }
            }
        }
        // An empty map leaves triggerCells null, which makes tryTrigger return false everywhere.
        if (vector.size() <= 0) {
            Scheduler.triggerCells = null;
            return;
        }
        vector.copyInto(Scheduler.triggerCells = new byte[vector.size()][]);
    }

    /**
     * Empties all four queues and drops active and source. busy, the flag masks and rewardTable
     * keep their values.
     */
    public static final void clearAll() {
        Scheduler.events.removeAllElements();
        Scheduler.finished.removeAllElements();
        Scheduler.commands.removeAllElements();
        Scheduler.drawQueue.removeAllElements();
        Scheduler.active = null;
        Scheduler.source = null;
        System.gc();
    }

    static {
        Scheduler.events = new Vector();
        Scheduler.finished = new Vector();
        Scheduler.busy = false;
        Scheduler.commands = new Vector();
        Scheduler.moveIndex = 0;
        Scheduler.message = null;
        Scheduler.startX = 0;
        Scheduler.startY = 0;
        Scheduler.drawQueue = new Vector();
        Scheduler.cursorX = 0;
        Scheduler.cursorY = 0;
        // A single placeholder row at col -1, row -1, so checkReward has a table to scan before
        // the first loadTable.
        Scheduler.rewardTable = new byte[][] { { 0, -1, -1, 0 } };
        Scheduler.rewardFlags = 0;
        Scheduler.finishedFlags = 0;
        Scheduler.triggerCells = null;
        Scheduler.triggerFlags = 0;
    }
}
