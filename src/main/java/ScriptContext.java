/*
 * Runs a small stack-based script interpreter over the 32-by-32 map grid. activateCell pushes a
 * frame holding a cell's packed entry from MapRenderer.lookupTable plus an event mask. step then
 * has resolveSlot scan that entry's command triples in MapRenderer.spriteTable, passing each
 * matching one to runOpcode, which changes world, session, renderer and overlay state. A command
 * returning 2 suspends its frame; a later step, made directly or by checkTimeout once a timed wait
 * expires, resumes after it, and a finished nested frame resumes its suspended caller. Up to eight
 * frames share the flat slots array, which writeState and readState serialize.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptContext {
    public static int version = 1;
    /**
     * Absolute time at which checkTimeout resumes the top frame, set by opcode 37 as
     * App.elapsedMillis() plus the delay; 0 means no timed wait is pending.
     */
    private int wakeTime;
    /**
     * Outcome of the last run: 0 when no command was handled, 1 when at least one ran, 2 when the
     * top frame is suspended, 3 when a command cut the entry short. Starts at 2, as after reset.
     * Opcodes 11, 19 and 20 use it as scratch before step overwrites it with resolveSlot's return.
     */
    public int result;
    public boolean paused;
    /**
     * Live frame count, 0 to 8; frame i's position is slots[16 + i] and its flags slots[24 + i].
     * Flag 1 marks a pauseable frame, 2 a suspended one, and 4 one that is currently inside its
     * own opcode 3 call.
     */
    public int depth;
    // Four parallel 8-entry stacks: script entry, event mask, position, flags.
    private final int[] slots = new int[32];

    /**
     * Starts with result 2 and no frames, the same state reset leaves.
     */
    public ScriptContext() {
        this.paused = false;
        this.result = 2;
    }

    /**
     * Writes the wait time, result and depth, then for each live frame its entry and event mask as
     * ints and its position and flags as single bytes; readState must read the same fields in the
     * same order. Positions fit a byte because resolveSlot stores them cast to byte, and a fresh
     * position of -1 is written as one byte and read back as -1.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        // A pending wait is saved as the time remaining relative to App.frameTime so it can be
        // re-based on load: wakeTime 5200 with frameTime 5000 is written as 200. Zero stays zero,
        // meaning no wait.
        if (this.wakeTime != 0) {
            out.writeInt(this.wakeTime - App.frameTime);
        } else {
            out.writeInt(0);
        }
        out.writeByte(this.result);
        out.writeByte(this.depth);
        for (int i = 0; i < this.depth; i++) {
            out.writeInt(this.slots[0 + i]);
            out.writeInt(this.slots[8 + i]);
            out.writeByte(this.slots[16 + i]);
            out.writeByte(this.slots[24 + i]);
        }
    }

    /**
     * Clears the stack first so no frame from before the load survives, then reads the fields
     * exactly as writeState wrote them.
     */
    public final void readState(DataInputStream in) throws IOException {
        reset();
        this.wakeTime = in.readInt();
        if (this.wakeTime != 0) {
            // Turns the saved remaining time back into an absolute time: 200 read while frameTime
            // is 9000 gives 9200. A saved 0 is left at 0 so no wait is invented.
            this.wakeTime += App.frameTime;
        }
        this.result = in.readByte();
        // readByte sign-extends, so depth, positions and flags come back as written for the small
        // values these fields hold, including a position of -1.
        this.depth = in.readByte();
        for (int i = 0; i < this.depth; i++) {
            this.slots[0 + i] = in.readInt();
            this.slots[8 + i] = in.readInt();
            this.slots[16 + i] = in.readByte();
            this.slots[24 + i] = in.readByte();
        }
    }

    /**
     * Activates a cell without marking the new frame pauseable; opcode 75 calls it on a separate
     * agent context so this context's own stack is untouched.
     */
    private int callAt(int x, int y, int event) {
        return activateCell(x, y, event, false);
    }

    /**
     * Runs the script attached to grid cell (x, y) for the given event bits: pushes a frame and
     * steps it at once, returning step's result, or 0 when the cell is off the grid or carries no
     * script.
     */
    public final int activateCell(int x, int y, int event, boolean pauseable) {
        if (x >= 0 && x < 32 && y >= 0 && y < 32) {
            // Cleared before running; commands that wait, such as dialogs, moves and tracks, set
            // it again.
            GameWorld.scriptWaiting = false;
            // Row-major cell index: cell (3, 2) is 2 * 32 + 3 = 67, the same index form opcodes
            // 11, 19 and 20 pass to MapRenderer.findLookupIndex.
            int idx = (y * 32) + x;
            int entry;
            // A cell runs only when bit 8 of its tileMap entry is set and a lookup entry exists;
            // the left-to-right && keeps findLookupIndex from being called on unflagged cells.
            if ((MapRenderer.tileMap[idx] & 8) != 0 && (entry = MapRenderer.findLookupIndex(idx)) != -1) {
                push(MapRenderer.lookupTable[entry], event, pauseable);
                return step();
            }
            // Nothing is pushed, so the stack is unchanged and result reports 0.
            this.result = 0;
            return this.result;
        }
        this.result = 0;
        return 0;
    }

    /**
     * Runs the commands of one frame's entry from the position after its last stop, returning 2 if
     * one suspended, 3 if one aborted, 1 if any other command was handled, or 0.
     */
    private int resolveSlot(int frame) {
        boolean handled = false;
        // The entry packs four fields: bits 27 to 30 a level, bit 31 a flag, bits 20 to 26 the
        // command count and bits 10 to 19 the first command index; the last two are scaled by 3
        // because each command is three ints (opcode, argument, condition).
        int level = (this.slots[0 + frame] & 2013265920) >> 27;
        // The arithmetic shift turns bit 31 into -1 or 0, which is why the test below masks it
        // with 1.
        int highBit = (this.slots[0 + frame] & -2147483648) >> 31;
        // For example a base field of 5 and a count field of 4 give base 15 and end 12, so the
        // commands sit at spriteTable[15] to spriteTable[26] and pos runs 0, 3, 6, 9.
        int end = 3 * ((this.slots[0 + frame] & 133169152) >> 20);
        int base = 3 * ((this.slots[0 + frame] & 1047552) >> 10);
        // A flagged entry ignores an event mask carrying bit 1024 entirely.
        if ((highBit & 1) != 0 && (this.slots[8 + frame] & 1024) != 0) {
            return 0;
        }
        int mask;
        // Level n selects one condition bit, 65536 << (n - 1): level 1 gives bit 16 and level 3
        // gives bit 18, so levels share one range with event bits 16 to 24. Level 0 selects none.
        if (level == 0) {
            mask = 0;
        } else if (level == 1) {
            mask = 65536;
        } else {
            mask = 65536 << level - 1;
        }
        // Any of the event's bits 16 to 24 are added to the level's bit.
        if ((this.slots[8 + frame] & 33488896) != 0) {
            mask |= this.slots[8 + frame] & 33488896;
        }
        int[] table = MapRenderer.spriteTable;
        // Starts one command past the last stop: step has already incremented the stored position,
        // so a fresh frame at -1 starts at 0 and a resumed frame starts after the command that
        // suspended it.
        for (int pos = this.slots[16 + frame] * 3; pos < end; pos += 3) {
            int op = table[base + pos + 0];
            int opArg = table[base + pos + 1];
            int cond = table[base + pos + 2];
            // With a selection, a command needs at least one selected bit in its condition; with
            // none, any command carrying bits 16 to 24 is skipped.
            if (mask != 0) {
                if ((cond & mask) == 0) {
                    continue;
                }
            } else if ((cond & 33488896) != 0) {
                continue;
            }
            // A command runs only when its condition also shares a bit with the frame's event
            // mask.
            if ((this.slots[8 + frame] & cond) != 0) {
                // Bit 256 is written into the table itself before the command runs, and stays
                // unless the one-shot rule below zeroes the condition.
                table[base + pos + 2] = cond | 256;
                int rc;
                if ((rc = runOpcode(frame, op, opArg, highBit)) != 0) {
                    // Bit 512 makes a command one-shot: once it returns 1 or 2 its condition is
                    // zeroed, so no event mask matches it again. An aborting command (3) keeps its
                    // condition and can run again later.
                    if (rc != 3 && (cond & 512) != 0) {
                        table[base + pos + 2] = 0;
                    }
                    // The position is saved as a command number, e.g. pos 9 stores 3, and step
                    // adds one before the next scan; the byte cast caps it at 127.
                    if (rc == 2) {
                        this.slots[16 + frame] = (byte) (pos / 3);
                        return rc;
                    }
                    if (rc == 3) {
                        return rc;
                    }
                    handled = true;
                }
            }
        }
        // A command returning 0 neither stops the scan nor counts as handled.
        if (handled) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs the single command at spriteTable[3 * commandIndex] outside any frame and without its
     * condition check. Only opcodes 4, 8, 23, 24, 38, 40, 44 and 83 are recognised, each returning
     * 1; any other returns 0. Several differ from runOpcode: 8 skips the weapon and blocking
     * checks and does not wait, 23 and 38 show their text without testing a requirement, and 83
     * with argument 1 reports a reward of 0 without granting experience.
     */
    public final int executeCommand(int commandIndex) {
        int opcode = MapRenderer.spriteTable[3 * commandIndex + 0];
        int arg = MapRenderer.spriteTable[3 * commandIndex + 1];
        switch (opcode) {
            default:
                return 0;
            case 4: {
                // Argument layout: text id in bits 0 to 7, display mode in bits 8 to 15.
                int textId = arg & 255;
                int mode = arg >> 8 & 255;
                // In screen state 20, which opcode 54 switches to for tracks, mode 1 wraps the
                // text into lowerText at MainCanvas.wrapWidth and other modes write it unwrapped
                // into upperText. Outside it, mode 2 queues the text and other modes show it at
                // once.
                if (MainCanvas.screenState == 20) {
                    if (mode == 1) {
                        MessageOverlay.lowerText.setLength(0);
                        StringUtil.wrapTextFrom(MapRenderer.getText(textId), MainCanvas.wrapWidth, MessageOverlay.lowerText, 2, '\n', null);
                    } else {
                        MessageOverlay.upperText.setLength(0);
                        StringUtil.wrapText(MapRenderer.getText(textId), 9999, MessageOverlay.upperText);
                    }
                } else if (mode == 2) {
                    MessageOverlay.enqueueBuffer(MapRenderer.getText(textId), 3);
                } else {
                    if (MainCanvas.screenState == 20) {
                        MessageOverlay.messageCount = 0;
                    }
                    MessageOverlay.showBuffer(MapRenderer.getText(textId));
                }
                break;
            }
            case 8: {
                // Style in bits 0 to 7, option in bits 8 to 15, text id in bits 16 to 31; style 2
                // shows plain text and other styles a script message bound to this context.
                int style = arg & 255;
                int option = arg >> 8 & 255;
                int textId = arg >> 16 & 65535;
                if (style == 2) {
                    MainCanvas.showTextBuffer(MapRenderer.getText(textId), 0);
                } else {
                    MainCanvas.showScriptMessage(this, MapRenderer.getText(textId), style, option, false);
                }
                break;
            }
            case 38: {
                // Only the text id in the top byte is used; the condition packed in the lower
                // bytes is not tested here.
                MessageOverlay.enqueueBuffer(MapRenderer.getText(arg >> 24 & 255), 1);
                break;
            }
            case 83:
                if (arg == 0) {
                    MessageOverlay.showText(StringResources.getString128());
                    GameWorld.finished = true;
                } else if (arg == 1) {
                    // Two buffers alternate, textIndex flipping between 0 and 1, so consecutive
                    // formatted messages do not reuse the same buffer.
                    StringBuffer buffer = MainCanvas.textBuffers[MainCanvas.textIndex];
                    MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
                    buffer.setLength(0);
                    TextFormatter.setPattern(StringResources.getString219());
                    TextFormatter.addArg(GameWorld.levelNames[MapRenderer.levelIndex - 1]);
                    TextFormatter.addIntArg(0);
                    TextFormatter.format(buffer);
                    GameWorld.finished = false;
                    MainCanvas.showTextBuffer(buffer, 0);
                    GameWorld.finished = true;
                }
                break;
            case 24: {
                StringBuffer text = MapRenderer.getText(arg);
                if (text.length() > 0) {
                    StringUtil.wrapText(text, 9999, MessageOverlay.pendingMessage);
                } else {
                    MessageOverlay.pendingMessage.setLength(0);
                }
                break;
            }
            case 23: {
                // The text id is the whole argument above bit 15, taken by arithmetic shift.
                int textId = arg >> 16;
                MainCanvas.showDialog(null, MapRenderer.getText(textId), 6, 0);
                break;
            }
            case 40:
                GameSession.queueCommand((short) arg);
                GameSession.showHint(10, false);
                break;
            case 44:
                MessageOverlay.addHint(MapRenderer.getText(arg));
                break;
        }
        return 1;
    }

    /**
     * Performs one command for the frame at index frame. Returns 1 when done, 2 to suspend the
     * frame on this command, 3 to stop the rest of the entry, and 0 when the command could not
     * act, which resolveSlot counts as unhandled. Unknown opcodes report error code 2 and still
     * return 1.
     */
    private int runOpcode(int frame, int opcode, int arg, int highBit) {
        switch (opcode) {
            default:
                App.showErrorCode(2);
                break;
            case 1: {
                // Places camera and cursor at the centre of a 64-unit tile: tile x 3 gives 3 * 64
                // + 32 = 224.
                MainCanvas.viewX = MainCanvas.cursorX = (arg & 255) * 64 + 32;
                MainCanvas.viewY = MainCanvas.cursorY = (arg >> 8 & 255) * 64 + 32;
                int direction;
                // Direction 255 leaves the current facing and view angle unchanged.
                if ((direction = arg >> 16 & 255) != 255) {
                    MainCanvas.viewAngle = MainCanvas.facing = StringUtil.directionToAngle(direction);
                    MainCanvas.updateDirection();
                }
                GameSession.syncLeader();
                GameWorld.computeDirection(-1, -1, -1, -1);
                MainCanvas.scrolling = false;
                break;
            }
            case 8: {
                int style = arg & 255;
                int option = arg >> 8 & 255;
                int textId = arg >> 16 & 65535;
                // While dialogs are blocked the command counts as handled without showing anything
                // or suspending.
                if (GameWorld.dialogBlocked) {
                    return 1;
                }
                // Option bit 4 with a weapon out raises the alert level and stores the text id
                // instead of showing it; the frame does not wait.
                if ((option & 4) != 0 && GameSession.currentStats.weapon != 0) {
                    GameSession.setAlertLevel(1);
                    GameSession.alertTextId = textId;
                    break;
                }
                // Styles other than 1, 2 and 3 put the weapon away when bit 1 of unlockedFlags is
                // set, or clear lastWeapon when none is out; style 1 does the same in its own
                // branch below.
                if ((GameSession.unlockedFlags & 1) != 0 && style != 2 && style != 1 && style != 3) {
                    if (GameSession.currentStats.weapon != 0) {
                        GameSession.setWeapon(0);
                    } else {
                        GameSession.lastWeapon = 0;
                    }
                }
                // Styles 5, 6 and 8 also switch off movement.
                if (style == 6 || style == 5 || style == 8) {
                    GameSession.moveEnabled = false;
                }
                if (style == 1) {
                    if ((GameSession.unlockedFlags & 1) != 0) {
                        if (GameSession.currentStats.weapon != 0) {
                            GameSession.setWeapon(0);
                        } else {
                            GameSession.lastWeapon = 0;
                        }
                    }
                    MainCanvas.showScriptMessage(this, MapRenderer.getText(textId), 1, 1, true);
                    GameSession.setAlertLevel(0);
                    MessageOverlay.selectionMode = 0;
                } else if (style == 2) {
                    MainCanvas.showTextBuffer(MapRenderer.getText(textId), 0);
                } else {
                    MainCanvas.showScriptMessage(this, MapRenderer.getText(textId), style, option, true);
                }
                // Every dialog shown here suspends the frame, so the rest of the entry waits for
                // the next step.
                GameWorld.scriptWaiting = true;
                return 2;
            }
            case 83:
                if (arg == 0) {
                    MessageOverlay.showText(StringResources.getString128());
                    GameWorld.finished = true;
                    SoundPlayer.playTrack(8, 0);
                } else if (arg == 1) {
                    GameSession.countSecrets();
                    // The bonus is paid only for the last secret, when the found count plus this
                    // one equals the total, and only once per level, tracked by bit levelNumber -
                    // 1 of bonusMask.
                    if (GameSession.secretCounts[0] + 1 == GameSession.secretCounts[1] && 0 == (GameSession.bonusMask & 1 << MainCanvas.levelNumber - 1)) {
                        SoundPlayer.playTrack(9, 0);
                        // Subtraction binds tighter than >>, so the reward is one sixteenth of the
                        // current level's experience span: thresholds 400 and 240 give (400 - 240)
                        // >> 4 = 10.
                        int reward = GameSession.thresholdFor(GameSession.playerLevel) - GameSession.thresholdFor(GameSession.playerLevel - 1) >> 4;
                        StringBuffer buffer = MainCanvas.textBuffers[MainCanvas.textIndex];
                        MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
                        buffer.setLength(0);
                        TextFormatter.setPattern(StringResources.getString219());
                        TextFormatter.addArg(GameWorld.levelNames[MapRenderer.levelIndex - 1]);
                        TextFormatter.addIntArg(reward);
                        TextFormatter.format(buffer);
                        MainCanvas.showTextBuffer(buffer, 0);
                        GameSession.addExperience(reward);
                        GameSession.bonusMask |= 1 << MainCanvas.levelNumber - 1;
                    } else {
                        // Any other secret, or one whose level bonus is already taken, gives a
                        // flat 5.
                        GameSession.addExperience(5);
                    }
                    GameWorld.finished = false;
                }
                break;
            case 41:
                GameSession.needsRefresh = true;
                MainCanvas.needsRedraw = true;
                GameWorld.runLoop = false;
                GameWorld.trackHoldUntil = 0;
                GameWorld.trackReady = false;
                MainCanvas.setScreenState(15);
                // Returning 3 stops the remaining commands of this entry once screen state 15 is
                // set.
                return 3;
            case 72:
            case 96:
                // Four 5-bit tile fields (bits 15, 10, 5 and 0) become tile-centre coordinates,
                // the bits from 20 up are multiplied by 100, and opcode 96 differs from 72 only in
                // the final flag.
                GameWorld.startProjectile((arg >> 15 & 31) * 64 + 32, (arg >> 10 & 31) * 64 + 32, (arg >> 5 & 31) * 64 + 32, (arg & 31) * 64 + 32, (arg >> 20) * 100, opcode == 96);
                break;
            case 10: {
                int nameId = arg & 255;
                int promptId = arg >> 8 & 255;
                for (int c = 0; c < MapRenderer.getText(nameId).length(); c++) {
                    // Each character is shifted up by 80 (129 - 49) as it is copied; the text is
                    // fetched again for every character.
                    GameWorld.nameBuf[c] = (char) (MapRenderer.getText(nameId).charAt(c) + 129 - 49);
                }
                MainCanvas.showNamePrompt(this, MapRenderer.getText(promptId));
                GameWorld.scriptWaiting = true;
                return 2;
            }
            case 89: {
                int objectIndex = arg & 65535;
                // objectData at objectLinkOffset + object holds the object's index in
                // GameWorld.spritePool, or -1 when it has no unit; most opcodes below test it
                // before touching a unit.
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    Unit unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                    unit.plan.clear();
                    unit.plan.action = (byte) (arg >> 16 & 255);
                    unit.update();
                    // If the update left a unit in the action queue, its action starts now and the
                    // frame waits for it.
                    if (GameWorld.actionQueue != null) {
                        BattleState.startAction(GameWorld.actionQueue, GameWorld.actionQueue.plan.actionTarget, 0, 0);
                        return 2;
                    }
                } else {
                    App.showErrorCode(76);
                }
                break;
            }
            case 90: {
                int first = arg & 255;
                int second = arg >> 8 & 65535;
                GameWorld.levelEvent(first, second);
                break;
            }
            case 81: {
                int speedFactor = arg & 255;
                int targetScale = arg >> 8 & 255;
                int objectIndex = arg >> 16 & 65535;
                // A null mover makes the command return 0, unhandled, with nothing animated and no
                // wait.
                ActorState actor = GameWorld.allocMover(this, objectIndex);
                if (actor == null) {
                    return 0;
                }
                actor.endX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
                actor.endY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
                actor.endZ = MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex];
                actor.startX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
                actor.startY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
                actor.startZ = MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex];
                actor.startScale = MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex];
                // Only the scale changes: start and end are both the object's current position,
                // and the change takes speedFactor * 100, e.g. 5 gives 500.
                actor.endScale = targetScale;
                actor.startTick = App.elapsedTime;
                actor.duration = speedFactor * 100;
                actor.flags = 0;
                GameWorld.scriptWaiting = true;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1 && GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].plan != null) {
                    GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].plan.stateFlags |= 1024;
                }
                return 2;
            }
            case 74:
            case 48: {
                // Argument layout: speed in bits 0 to 6, object in bits 7 to 16, target tile x in
                // 17 to 21, tile y in 22 to 26, height code in 27 to 31.
                int speedFactor = arg & 127;
                int objectIndex = arg >> 7 & 1023;
                int tileX = arg >> 17 & 31;
                int tileY = arg >> 22 & 31;
                int height = arg >> 27 & 31;
                // Height codes step by 8 from -32: code 8 gives -32 + 64 = 32.
                height = -32 + (height << 3);
                ActorState actor;
                if ((actor = GameWorld.allocMover(this, objectIndex)) == null) {
                    return 0;
                }
                actor.endX = 32 + (tileX << 6);
                actor.endY = 32 + (tileY << 6);
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].flags |= 8388608;
                }
                actor.endZ = height;
                actor.startX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
                actor.startY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
                actor.startZ = MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex];
                actor.startScale = actor.endScale = MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex];
                actor.startTick = App.elapsedTime;
                actor.duration = speedFactor * 100;
                actor.distance = (int) (StringUtil.sqrt((actor.endX - actor.startX) * (actor.endX - actor.startX) + (actor.endY - actor.startY) * (actor.endY - actor.startY) << 8) >> 8);
                // Opcode 74 sets flag 1 and lets the script continue while the object moves;
                // opcode 48 leaves flags 0 and suspends the frame.
                actor.flags = opcode == 74 ? 1 : 0;
                if ((actor.flags & 1) == 0) {
                    GameWorld.scriptWaiting = true;
                    return 2;
                }
                break;
            }
            case 67: {
                // Object index in bits 21 to 30, stat selector in bits 17 to 20 and value in the
                // low 16 bits; selector 0 sets both maximum and current hp, and selectors other
                // than 0, 2, 3 and 4 report error 12.
                int objectIndex = arg >> 21 & 1023;
                Unit unit;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                } else {
                    unit = null;
                }
                if (unit != null && unit.plan != null) {
                    int action = arg >> 17 & 15;
                    int value = arg & 65535;
                    switch (action) {
                        default:
                            App.showErrorCode(12);
                            break;
                        case 0:
                            unit.plan.stats.setMaxHp(value);
                            unit.plan.stats.setHp(value);
                            break;
                        case 2:
                            unit.plan.stats.setAttack(value);
                            break;
                        case 3:
                            unit.plan.stats.setDefense(value);
                            break;
                        case 4:
                            unit.plan.stats.setSpeed(value);
                            break;
                    }
                    unit.flags |= 8388608;
                } else {
                    App.showErrorCode(12);
                }
                break;
            }
            case 68: {
                int objectIndex = arg & 1023;
                Unit unit;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                } else {
                    unit = null;
                }
                if (unit != null && unit.plan != null) {
                    int bits = arg >> 10 & 65535;
                    // Arithmetic shift: mode 1 ORs the bits in, 2 clears them, and anything else,
                    // including a negative mode when bit 31 is set, replaces stateFlags outright.
                    int mode = arg >> 26;
                    if (mode == 1) {
                        unit.plan.stateFlags |= bits;
                    } else if (mode == 2) {
                        unit.plan.stateFlags &= ~bits;
                    } else {
                        unit.plan.stateFlags = (short) bits;
                    }
                    unit.flags |= 8388608;
                } else {
                    App.showErrorCode(11);
                }
                break;
            }
            case 69: {
                int objectIndex = arg;
                Unit unit;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                } else {
                    unit = null;
                }
                if (unit != null && unit.plan != null) {
                    unit.plan.heldTurns = 0;
                    // -513 is ~512, clearing only bit 9 of stateFlags.
                    unit.plan.stateFlags &= -513;
                    if (unit.plan.action == 4) {
                        unit.plan.clear();
                    }
                    // Does nothing when the object has no unit or plan, whereas the neighbouring
                    // opcodes report an error.
                    unit.unlinkFromQueue();
                }
                break;
            }
            case 70: {
                int objectIndex = arg & 1023;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    // An object without a unit reports error 9 instead.
                    GameWorld.deactivate(GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]]);
                    MainCanvas.markDirty();
                } else {
                    App.showErrorCode(9);
                }
                break;
            }
            case 50:
            case 51: {
                int typeParam;
                boolean link;
                // Opcode 50 passes true to setSwitch for category-14 units of kind 2 and opcode 51
                // passes false for kind 1, scanning every unit on the tile through the prevLink
                // chain; tile y is every bit above bit 7.
                if (opcode == 50) {
                    typeParam = 2;
                    link = true;
                } else {
                    typeParam = 1;
                    link = false;
                }
                for (Unit unit = GameWorld.spriteAt((arg & 255) << 6, (arg >> 8) << 6); unit != null; unit = unit.prevLink) {
                    if (unit.unitType.category == 14 && unit.unitType.kind == typeParam) {
                        GameWorld.setSwitch(unit, link);
                    }
                }
                MainCanvas.markDirty();
                break;
            }
            case 54: {
                int index = arg & 255;
                int keyframe;
                // Keyframe 0 does nothing; otherwise it is one-based, so keyframe 1 starts the
                // track at its first frame.
                if ((keyframe = arg >> 8 & 255) > 0) {
                    GameWorld.trackFrame = keyframe - 1;
                    GameWorld.activeTrack = GameWorld.tracks[index];
                    index = GameWorld.activeTrack.baseIndex + GameWorld.trackFrame;
                    // trackFrames holds parallel 64-entry blocks: x at 64 + i, y at 128 + i, z at
                    // 192 + i and angle at 256 + i, where i is the track's base index plus the
                    // frame.
                    GameWorld.activeTrack.x = GameWorld.trackFrames[64 + index];
                    GameWorld.activeTrack.y = GameWorld.trackFrames[128 + index];
                    GameWorld.activeTrack.z = GameWorld.trackFrames[192 + index];
                    GameWorld.activeTrack.angle = GameWorld.trackFrames[256 + index];
                    // The track gets this context as its listener, and the frame suspends until
                    // stepped again.
                    GameWorld.activeTrack.listener = this;
                    GameWorld.trackStartTime = App.elapsedMillis();
                    // Screen states 2 and 20 are kept; any other switches to 20.
                    if (MainCanvas.screenState != 2 && MainCanvas.screenState != 20) {
                        MainCanvas.setScreenState(20);
                    }
                    GameWorld.scriptWaiting = true;
                    return 2;
                }
                break;
            }
            case 59:
                // Exit id 3 sets bit 8 (1 << 3); Java takes the shift count modulo 32.
                GameSession.exitsOpened |= 1 << (arg & 255);
                GameWorld.setTriggerActive(arg & 255, true);
                break;
            case 30: {
                for (int x = 0; x < MapRenderer.screenWidth; x++) {
                    // The low 24 bits give the colour, and the alpha byte is forced to 0xFF across
                    // the whole screen width.
                    MapRenderer.floorRow[x] = arg | -16777216;
                }
                break;
            }
            case 16:
            case 15: {
                // A failed door toggle makes the command unhandled.
                if (!GameWorld.toggleDoor(opcode, arg, true)) {
                    return 0;
                }
                break;
            }
            case 100: {
                int objectIndex = arg & 1023;
                // The colour is assembled as opaque ARGB from packed fields: red from bits 14 to
                // 18 times 8, green from bits 19 to 24 times 4, blue from bits 25 to 29 times 8,
                // so a red field of 31 gives 248. The type comes from bits 10 to 13.
                GameWorld.handleTouch(arg >> 10 & 15, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], -16777216 | ((arg >> 14 & 31) << 3) << 16 | ((arg >> 19 & 63) << 2) << 8 | ((arg >> 25 & 31) << 3));
                break;
            }
            case 7: {
                int objectIndex = arg & 65535;
                int state = arg >> 16 & 255;
                // The top byte becomes the object's z.
                MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = (short) (arg >> 24 & 255);
                // -69377 is ~0x10F00, clearing bits 8 to 11 and bit 16 before the state byte is
                // shifted in from bit 8.
                MapRenderer.objectFlags[objectIndex] = (MapRenderer.objectFlags[objectIndex] & -69377) | (state << 8);
                if ((MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] != 32 || state != 0) && MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].flags |= 8388608;
                }
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    Unit unit;
                    // Any unit found at the object's position with filter 1028 is killed before
                    // the object's own unit is linked into the grid at tile (x >> 6, y >> 6).
                    if ((unit = GameWorld.findUnitAt(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 1028)) != null) {
                        unit.kill(true);
                    }
                    // Unlinking is guarded by bit 20 of the unit's flags, while linking follows
                    // either way.
                    if ((GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].flags & 1048576) != 0) {
                        GameWorld.unlinkFromGrid(GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]]);
                    }
                    GameWorld.linkToGrid(GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]], MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
                }
                break;
            }
            case 37: {
                // Timed wait of arg milliseconds: the frame suspends and checkTimeout resumes it
                // once the time has passed.
                wakeTime = App.elapsedMillis() + arg;
                // In a pauseable frame the track clock is shifted by the same delay, and outside
                // screen state 20 the transition timer is set to the wake time too.
                if ((slots[24 + frame] & 1) != 0) {
                    GameWorld.trackStartTime += arg;
                    if (MainCanvas.screenState != 20) {
                        MainCanvas.transitionTimer = wakeTime;
                    }
                }
                return 2;
            }
            case 18: {
                // With bit 31 clear, the whole argument is one object index, hidden by setting bit
                // 16 of its flags and unlinking its unit.
                if ((arg & -2147483648) == 0) {
                    int objectIndex = arg;
                    MapRenderer.objectFlags[objectIndex] |= 65536;
                    if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                        GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].flags |= 8388608;
                        GameWorld.unlinkFromGrid(GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]]);
                    }
                    MainCanvas.markDirty();
                } else {
                    int tileX = arg & 255;
                    int tileY = arg >> 8 & 255;
                    int kindFilter = arg >> 16 & 255;
                    // Otherwise tile x and y come from the two low bytes and a kind filter from
                    // the third; bit 30 turns the filter into an exclusion, and a filter of 0
                    // matches every object on the tile.
                    boolean exclude = (arg & 1073741824) != 0;
                    for (int objectIndex = 0; objectIndex < MapRenderer.objectCapacity; objectIndex++) {
                        if (tileX == MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6 && tileY == MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6) {
                            int objectKind = MapRenderer.objectFlags[objectIndex] & 255;
                            // Objects with bit 22 count as kind + 257, so they never equal a
                            // one-byte filter: a kind-5 object with bit 22 is compared as 262.
                            if ((MapRenderer.objectFlags[objectIndex] & 4194304) != 0) {
                                objectKind += 257;
                            }
                            // Without exclusion the kinds must be equal; with exclusion they must
                            // differ.
                            if (kindFilter == 0 || (exclude || kindFilter == objectKind) && (!exclude || kindFilter != objectKind)) {
                                // Objects with any of bits 24 to 27 set are never hidden here.
                                if ((MapRenderer.objectFlags[objectIndex] & 251658240) == 0) {
                                    MapRenderer.objectFlags[objectIndex] |= 65536;
                                    if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                                        GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].flags |= 8388608;
                                        GameWorld.unlinkFromGrid(GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]]);
                                    }
                                }
                            }
                        }
                    }

                }
                break;
            }
            case 66: {
                // Bit 31 clear names the object directly in bits 8 to 23; bit 31 set searches for
                // a unit at 5-bit tile coordinates in bits 8 and 13, turned into world units by <<
                // 6.
                if ((arg & -2147483648) == 0) {
                    int entry = arg & 255;
                    int objectIndex = arg >> 8 & 65535;
                    if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                        GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].setNameText(entry);
                    } else {
                        App.showErrorCode(13);
                    }
                } else {
                    int entry = arg & 255;
                    Unit unit;
                    if ((unit = GameWorld.findUnitAt((arg >> 8 & 31) << 6, (arg >> 13 & 31) << 6, -1)) != null) {
                        unit.setNameText(entry);
                    }
                }
                break;
            }
            case 38: {
                int statType = arg & 255;
                int bitIndex = arg >> 8 & 255;
                int bound = arg >> 16 & 255;
                int textId = arg >> 24 & 255;
                boolean atLeast = (bound & 1) != 0;
                // The bound byte packs a direction in bit 0 and a limit above it: 11 means at
                // least 5 (range 5 to 9999999), 10 means at most 5 (range 0 to 5).
                int limit = bound >> 1;
                int min;
                int max;
                if (atLeast) {
                    min = limit;
                    max = 9999999;
                } else {
                    min = 0;
                    max = limit;
                }
                // A failed check shows its text, if any, and returns 3 so the rest of the entry is
                // skipped.
                if (!GameSession.checkCondition(statType, bitIndex, min, max)) {
                    if (MapRenderer.getText(textId).length() > 0) {
                        MessageOverlay.enqueueBuffer(MapRenderer.getText(textId), 1);
                    }
                    return 3;
                }
                break;
            }
            case 11:
            case 19:
            case 20: {
                int entry;
                // Looks up the cell at tile (low byte, second byte) with the same y * 32 + x index
                // as activateCell; a cell without an entry is left alone.
                if ((entry = MapRenderer.findLookupIndex((arg & 255) + (arg >> 8 & 255) * 32)) != -1) {
                    int value = MapRenderer.lookupTable[entry];
                    // Reads the entry's level field, which resolveSlot turns into a condition bit,
                    // so changing it changes which of that cell's commands run next time. Opcode
                    // 11 sets it from the third byte, 19 raises it to at most 9 and 20 lowers it
                    // to at least 0.
                    result = (value & 2013265920) >> 27;
                    if (opcode == 11) {
                        result = (byte) (arg >> 16 & 255);
                    } else if (opcode == 19) {
                        if (result < 9) {
                            result++;
                        }
                    } else if (opcode == 20 && result > 0) {
                        result--;
                    }
                    // -2013265921 is ~0x78000000, so only bits 27 to 30 are replaced: level 2
                    // raised by opcode 19 is written back as 3 << 27.
                    MapRenderer.lookupTable[entry] = value & -2013265921 | (result << 27);
                }
                break;
            }
            case 9:
                GameWorld.markRegion(arg >> 24 & 255, arg >> 16 & 255, arg >> 8 & 255, arg & 255);
                break;

            case 13:
                GameWorld.setDoorLocked(arg, false, false);
                break;

            case 12:
                GameWorld.setDoorLocked(arg, true, false);
                break;

            case 53:
                break;

            case 40:
                GameSession.queueCommand((short) arg);
                GameSession.showHint(10, false);
                break;


            case 44:
                MessageOverlay.addHint(MapRenderer.getText(arg));
                break;

            case 24: {
                StringBuffer text = MapRenderer.getText(arg);
                if (text.length() > 0) {
                    StringUtil.wrapText(text, 9999, MessageOverlay.pendingMessage);
                } else {
                    MessageOverlay.pendingMessage.setLength(0);
                }
                break;
            }
            case 25: {
                GameWorld.spawnEffect(arg >> 16 & 255, ((arg & 255) << 6) + 32, ((arg >> 8 & 255) << 6) + 32, 32);

                break;
            }
            case 73: {
                // Opcode 73 grants the amount in bits 16 and up negated; opcode 26 below grants it
                // as is.
                GameSession.grant(arg & 255, arg >> 8 & 255, -(arg >> 16), false);
                break;
            }
            case 26: {
                GameSession.grant(arg & 255, arg >> 8 & 255, arg >> 16, false);
                break;
            }
            case 23: {
                int statType = arg & 255;
                int amount = arg >> 8 & 255;
                int textId = arg >> 16;
                // A failed requirement puts the weapon away under the same unlockedFlags rule as
                // opcode 8, shows the text when there is one, and stops the entry with 3 whether
                // or not text was shown.
                if (!GameSession.meetsRequirement(statType, amount)) {
                    if (MapRenderer.getText(textId).length() > 0) {
                        if ((GameSession.unlockedFlags & 1) != 0) {
                            if (GameSession.currentStats.weapon != 0) {
                                GameSession.setWeapon(0);
                            } else {
                                GameSession.lastWeapon = 0;
                            }
                        }
                        MainCanvas.showDialog(null, MapRenderer.getText(textId), 6, 0);
                    }
                    return 3;
                }
                break;
            }
            case 4: {
                int textId = arg & 255;
                int mode = arg >> 8 & 255;
                if (MainCanvas.screenState == 20) {
                    if (mode == 1) {
                        MessageOverlay.lowerText.setLength(0);
                        StringUtil.wrapTextFrom(MapRenderer.getText(textId), MainCanvas.wrapWidth, MessageOverlay.lowerText, 2, '\n', null);
                    } else {
                        MessageOverlay.upperText.setLength(0);
                        StringUtil.wrapText(MapRenderer.getText(textId), 9999, MessageOverlay.upperText);
                    }
                } else if (mode == 2) {
                    MessageOverlay.enqueueBuffer(MapRenderer.getText(textId), 3);
                } else {
                    if (MainCanvas.screenState == 20) {
                        MessageOverlay.messageCount = 0;
                    }
                    MessageOverlay.showBuffer(MapRenderer.getText(textId));
                }
                break;
            }
            case 80: {
                Unit unit;
                // Only the first category-7, kind-3 unit on the tile is changed: its object kind
                // byte becomes 155, it leaves the grid, a track plays, and the loop ends.
                for (unit = GameWorld.spriteAt((arg & 255) << 6, (arg >> 8) << 6); unit != null; unit = unit.prevLink) {
                    if (unit.unitType.category == 7 && unit.unitType.kind == 3) {
                        int objectIndex = unit.getObjectIndex();
                        MapRenderer.objectFlags[objectIndex] = (MapRenderer.objectFlags[objectIndex] & -256) | 155;
                        unit.flags |= 8388608;
                        GameWorld.unlinkFromGrid(unit);
                        unit.reportEffects();
                        SoundPlayer.playTrack(8, 0);
                        break;
                    }
                }
                break;
            }
            case 79: {
                int objectIndex = arg & 65535;
                Unit unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                // 25165824 sets bits 23 and 24, and the unit type is swapped for the category-9
                // entry of the same kind and variant.
                unit.flags |= 25165824;
                unit.unitType = ResourceTable.findEntry(9, unit.unitType.kind, unit.unitType.variant);
                unit.plan.stateFlags |= 128;
                // The state field in bits 8 to 11 becomes 8 (2048) and bit 16 is cleared.
                MapRenderer.objectFlags[objectIndex] = (MapRenderer.objectFlags[objectIndex] & -69377) | 2048;
                if ((unit.flags & 1048576) != 0) {
                    GameWorld.unlinkFromGrid(unit);
                }
                if ((unit.flags & 262144) != 0) {
                    GameWorld.deactivate(unit);
                }
                GameWorld.linkToGrid(unit, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
                break;
            }
            case 82: {
                byte before = GameSession.resourceLevels[1];
                GameSession.grant(3, 1, 5, false);
                // When the grant left the resource level unchanged and hp is already full, only a
                // message is shown; scriptWaiting is set but the command still returns 1.
                // Otherwise 20 hp are restored.
                if (before == GameSession.resourceLevels[1] && GameSession.currentStats.hp == GameSession.currentStats.maxHp) {
                    MessageOverlay.showText(StringResources.getUnchangedText());
                    GameWorld.scriptWaiting = true;
                    break;
                }
                GameSession.changeHp(20);
                SoundPlayer.playTrack(8, 0);
                break;
            }
            case 98: {
                int objectIndex = arg & 65535;
                int state = arg >> 16 & 255;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    if (state == 255) {
                        // State 255 clears the state field in bits 8 to 11 and bit 19 (~0x80F00);
                        // any other state is written into bits 8 to 11 with bit 19 set. Objects
                        // without a unit are not changed.
                        MapRenderer.objectFlags[objectIndex] &= -528129;
                        break;
                    }
                    MapRenderer.objectFlags[objectIndex] = (MapRenderer.objectFlags[objectIndex] & -3841) | (state << 8) | 524288;
                }
                break;
            }
            case 101: {
                // The loop relies on unlinkFromQueue removing the head from GameWorld.actionQueue
                // and ends once the queue is empty.
                while (GameWorld.actionQueue != null) {
                    GameWorld.actionQueue.unlinkFromQueue();
                }
                for (int s = 0; s < GameWorld.spriteCount; s++) {
                    Unit unit;
                    if ((unit = GameWorld.spritePool[s]).unitType != null && unit.unitType.category == 2) {
                        // Clears bit 26 on every category-2 unit.
                        unit.flags &= -67108865;
                    }
                }
                if (MainCanvas.screenState == 4) {
                    MainCanvas.setScreenState(3);
                }
                break;
            }
            case 2: {
                GameWorld.pendingSelect = arg;
                // Bit 30 is cleared before the selection is applied, and 3 ends the entry.
                GameWorld.pendingSelect &= ~1073741824;
                GameWorld.applyPendingSelect();
                return 3;
            }
            case 62: {
                GameWorld.runLoop = false;
                GameWorld.trackHoldUntil = 0;
                GameWorld.trackReady = false;
                MainCanvas.setScreenState(3);
                break;
            }
            case 61: {
                GameWorld.runLoop = false;
                // A nonzero argument holds the track indefinitely; zero holds it for one second
                // from now.
                if (arg != 0) {
                    GameWorld.trackHoldUntil = Integer.MAX_VALUE;
                } else {
                    GameWorld.trackHoldUntil = App.elapsedMillis() + 1000;
                }
                GameWorld.trackReady = true;
                break;
            }
            case 75:
            case 3: {
                int tileX = arg & 255;
                int tileY = arg >> 8 & 255;
                if (opcode == 75) {
                    // Opcode 75 runs the target cell on a fresh agent context, so this frame
                    // neither nests it nor waits for it; the event mask 61440 covers bits 12 to
                    // 15.
                    ScriptContext agent = GameWorld.allocAgent();
                    agent.callAt(tileX, tileY, 61440);
                } else {
                    // Opcode 3 nests the cell on this stack and inherits pauseable from this
                    // frame. Flag 4 marks this frame for the duration of the call so that step, on
                    // finishing the nested frame, does not resume this frame from inside its own
                    // command.
                    slots[24 + frame] |= 4;
                    int rc = activateCell(tileX, tileY, 61440, (slots[24 + frame] & 1) != 0);
                    slots[24 + frame] &= -5;
                    // If the nested script suspended, this frame suspends too and gets flag 2 in
                    // step; when the nested frame later finishes, step finds flag 2 without flag 4
                    // and resumes this frame after opcode 3.
                    if (rc == 2) {
                        return 2;
                    }
                }
                break;
            }

            case 63: {
                // Only argument 1 marks the palette loaded; any other value clears it.
                MapRenderer.paletteLoaded = arg == 1;
                break;
            }
            case 33: {
                // A nonzero argument flushes queued messages when there are any and otherwise
                // switches to screen state 2; zero stops sounds with argument 40.
                if (arg != 0) {
                    if (MainCanvas.queuedMessages > 0) {
                        MainCanvas.flushMessages();
                        MainCanvas.flushPending = true;
                    } else {
                        MainCanvas.setScreenState(2);
                    }
                } else {
                    SoundPlayer.stopAll(40);
                }
                break;
            }

            case 60: {
                int objectIndex = arg & 65535;
                Unit unit = null;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] != -1) {
                    unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                }
                // Only a linked unit of category 3 takes the command bits from bits 16 to 23;
                // anything else reports error 14.
                if (unit != null && unit.unitType.category == 3) {
                    unit.commandBits = arg >> 16 & 255;
                } else {
                    App.showErrorCode(14);
                }
                break;
            }
            case 45: {
                int objectIndex = arg;
                if (MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] == -1) {
                    App.showErrorCode(15);
                    return 0;
                }
                Unit unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]];
                // 17104896 covers bits 16, 18 and 24; a category-2 unit with none of them gets bit
                // 22 and is activated.
                if (unit.unitType.category == 2 && (unit.flags & 17104896) == 0) {
                    unit.flags |= 4194304;
                    GameWorld.activate(unit);
                }
                break;
            }
            case 46: {
                int which = arg & 255;
                int value = arg >> 8 & 255;
                if (which == 0) {
                    MapRenderer.nearBound = (short) value;
                } else {
                    MapRenderer.farBound = (short) value;
                }
                MainCanvas.markDirty();
                break;
            }
            case 29: {
                // Three fields: shake time in bits 0 to 11, vibration time in bits 12 to 23,
                // amplitude above them. For arg = (2 << 24) | (300 << 12) | 500 they come out as
                // 500, 300 and 2.
                int shakeMs = arg & 4095;
                int rest = arg >> 12;
                int vibraMs = rest & 4095;
                int amplitude = rest >> 12;
                MainCanvas.vibrateFor(shakeMs, amplitude, vibraMs);
                break;
            }
        }
        return 1;
    }

    /**
     * Opens a frame at position -1 so step's increment starts it at command 0. At full depth 8 it
     * reports error 54 and pushes nothing.
     */
    private void push(int entry, int event, boolean pauseable) {
        if (this.depth == 8) {
            App.showErrorCode(54);
            return;
        }
        // All four slots of the new frame are written, so values left by a popped or reset frame
        // never carry over.
        this.slots[16 + this.depth] = -1;
        this.slots[24 + this.depth] = 0;
        if (pauseable) {
            this.slots[24 + this.depth] |= 1;
        }
        this.slots[0 + this.depth] = entry;
        this.slots[8 + this.depth] = event;
        this.depth++;
    }

    /**
     * Advances the top frame; requires at least one frame on the stack.
     */
    public final int step() {
        int frame = this.depth - 1;
        // Moves past the last command run, so a resumed frame never repeats the command it
        // suspended on.
        this.slots[16 + frame]++;
        this.result = resolveSlot(frame);
        // A suspended frame stays on the stack with flag 2 set.
        if (this.result == 2) {
            this.slots[24 + frame] |= 2;
            return 2;
        }
        this.depth--;
        // A finished frame is dropped; if its caller is suspended (flag 2) and not inside its own
        // opcode 3 call (flag 4 clear), the caller's flag is cleared and it resumes, recursing up
        // the chain. For example, frame 0 ran opcode 3 and frame 1 waited on a dialog; when frame
        // 1 finishes, depth falls to 1 and frame 0 continues after opcode 3, its result becoming
        // this call's.
        if (this.depth > 0 && (this.slots[24 + this.depth - 1] & 2) != 0 && (this.slots[24 + this.depth - 1] & 4) == 0) {
            this.slots[24 + this.depth - 1] &= -3;
            this.result = step();
        }
        return this.result;
    }

    /**
     * Drops the top frame and then each caller that step would otherwise resume, abandoning a
     * whole suspended chain: with depth 3 and frames 0 and 1 flagged 2 without 4, depth ends at 0.
     * Does nothing on an empty stack.
     */
    public final void pop() {
        if (this.depth > 0) {
            for (this.depth--; this.depth > 0 && (this.slots[24 + this.depth - 1] & 2) != 0 && 0 == (this.slots[24 + this.depth - 1] & 4); ) {
                this.depth--;
            }

        }
    }

    /**
     * Empties the stack and cancels any timed wait; slot contents remain but become unreachable.
     */
    public final void reset() {
        this.depth = 0;
        this.wakeTime = 0;
        this.result = 2;
    }

    /**
     * Resumes the top frame once the wake time has passed, and reports whether it did.
     */
    public final boolean checkTimeout(int now) {
        if (this.wakeTime != 0 && now >= this.wakeTime) {
            // Cleared before stepping, so a new wait set by another opcode 37 during this step is
            // kept.
            this.wakeTime = 0;
            step();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Position of this context in GameWorld.agents by identity, or -1 when it is not there.
     */
    public final int findIndex() {
        for (int i = 0; i < GameWorld.agents.length; i++) {
            if (this == GameWorld.agents[i]) {
                return i;
            }
        }

        return -1;
    }
}
