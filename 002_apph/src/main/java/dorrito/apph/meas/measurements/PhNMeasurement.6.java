package dorrito.apph.meas.measurements;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;

import java.io.IOException;

public class PhNMeasurement extends Measurement {

    /**
     * Locks in HELPER
     *
     * @param board board to lock
     * @param M1 parameters to be set in HELPER mode for BOARD A
     * @param M2 parameters to be set in HELPER mode for BOARD B
     * @param pp1 phase difference in HELPER
     * @param pp2 phase difference in QUAD
     *
     */
    private boolean lockInHELPER(ConnectionManager.Board board,
            final LockParam M1, final LockParam M2,
            double pp1, double pp2) throws IOException {
        // Sweeps the helper voltage up and then down, for at most five passes, until each
        // requested board reads a stable tune voltage, and then tries QUAD per board. Returns true
        // only when the last lock check reported no failed board. Returns false at once when a
        // stop is requested, leaving the boards in whatever mode they are in.
        boolean boardA = board.contains(ConnectionManager.Board.A);
        boolean boardB = board.contains(ConnectionManager.Board.B);

        // Vup and Vdown are the helper voltages at which the up and down sweeps start. VTmin and
        // VTmax bound a valid tune voltage.
        double Vdown = 5.0;
        double Vup = 0;
        final double VTmax = 11;
        final double VTmin = 2;

        Log.i("* lock in HELPER");
        double tune[] = {0, 0};
        if (boardA) {
            Log.i("     Set parameters for HELPER A: "
                    + M1.toString(false));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", M1.r1));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", M1.r3));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", M1.r2));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_C,
                    String.format("%d", M1.cN));
            if (boardA) {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
            } else {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
            }
        }
        if (boardB) {
            Log.i("     Set parameters for HELPER B: "
                    + M2.toString(false));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", M2.r1));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", M2.r3));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", M2.r2));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_C,
                    String.format("%d", M2.cN));
            if (boardB) {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
            } else {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
            }
        }

        tune = getTune();
        double VtuneA = tune[0], VtuneB = tune[1];

        // Until a lock check runs, every requested board counts as failed.
        ConnectionManager.Board failed = board;

        boolean lockA = !boardA;
        boolean lockB = !boardB;
        double VAold = 0.0,
                VBold = 0.0;

        // Outer passes are capped at five. Each pass runs one up sweep and, if a board is still
        // unlocked, one down sweep.
        int clock = 0;
        while ((lockA == false
                || (lockB == false && boardB == true))
                && clock < 5) {

            // GO UP
            ConnectionManager.sendCommand(ConnectionManager.Board.Both,
                    ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));

            Log.i("START GO UP with V=" + Vup + " VtuneA : "
                    + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

            clock++;
            int clock2 = 0;
            while (
                    (VtuneA < VTmax && lockA == false)
                    || (boardB == true && VtuneB < VTmax && lockB == false && clock2 < 25)) {
                clock2++;

                tune = getTune();
                VtuneA = tune[0];
                VtuneB = tune[1];

                // A board counts as locked only when Vtune lies strictly between 2 and 11 and has
                // moved less than 0.01 since the previous reading. VAold and VBold start at 0, so
                // the first reading of a sweep can never pass.
                lockA = (VtuneA < VTmax && VtuneA > VTmin && Math.abs(VtuneA - VAold) < 0.01);
                lockB = (VtuneB < VTmax && VtuneB > VTmin && Math.abs(VtuneB - VBold) < 0.01);

                // Going up, a drop of more than 0.1 between readings is only logged and does not
                // stop the sweep.
                if (VtuneA - VAold < -0.1) {
                    Log.i("WARNING: oscilating A Vtune=" + VtuneA + " before Vtune=" + VAold);
                }
                if (boardB == true && VtuneB - VBold < -0.1) {
                    Log.i("WARNING: oscilating B Vtune=" + VtuneB + " before Vtune=" + VBold);
                }

                Log.i("----- GO UP with Vup=" + Vup + " VtuneA : "
                        + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

                // wait for lock
                failed = waitForLock(board, pp1, pp2, 300, false);

                if (lockA || lockB) {

                    sleepMs(10);

                    failed = waitForLock(board, pp1, pp2, 300, false);

                    lockA = !failed.contains(ConnectionManager.Board.A);
                    lockB = !failed.contains(ConnectionManager.Board.B);

                    if (lockA || (boardB == true && lockB)) {

                        // Keep this reading so the fresh one below must again differ by less than
                        // 0.01 before QUAD is tried.
                        VAold = VtuneA;

                        tune = getTune();
                        VtuneA = tune[0];
                        VtuneB = tune[1];

                        // On the way up only the upper bound is rechecked with the new reading.
                        lockA = (VtuneA < VTmax && Math.abs(VtuneA - VAold) < 0.01);
                        if (lockA) {
                            // LOCK in QUAD
                            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");

                            // wait for lock
                            failed = waitForLock(board, pp1, pp2, 300, false);

                            lockA = !failed.contains(ConnectionManager.Board.A);
                            // A board that loses lock in QUAD goes back to HELP, so the sweep
                            // keeps driving it.
                            if (!lockA) {
                                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
                                Log.i("A: Sorry, no");
                            }
                        }

                        lockB = (VtuneB < VTmax && Math.abs(VtuneB - VBold) < 0.01);
                        if (boardB && lockB) {
                            // LOCK in QUAD
                            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");

                            // wait for lock
                            failed = waitForLock(board, pp1, pp2, 300, false);

                            lockB = !failed.contains(ConnectionManager.Board.B);
                            if (!lockB) {
                                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
                                Log.i("B: Sorry, no");
                            }
                        }

                    }
                }

                VAold = VtuneA;
                VBold = VtuneB;

                // A stop request ends the method with false straight away.
                if (checkStopMeasurement(false)) {
                    return false;
                }

            }

            if ((lockA == false) || (lockB == false && boardB == true)) {

                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOCKHELPER_VOLT,
                        String.format("%.1f", Vdown));
                tune = getTune();
                VtuneA = tune[0];
                VtuneB = tune[1];

                Log.i("START GO DOWN with Vdown=" + Vdown + " VtuneA : "
                        + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

                // Resetting the previous readings to 0 means the down sweep also needs two close
                // readings before it can report a lock.
                VAold = 0.0;
                VBold = 0.0;
                clock2 = 0;
                while (
                        (VtuneA > VTmin && lockA == false)
                        || (boardB == true && VtuneB > VTmin && lockB == false && clock2 < 25)) {
                    clock2++;

                    tune = getTune();
                    VtuneA = tune[0];
                    VtuneB = tune[1];

                    lockA = (VtuneA < VTmax && VtuneA > VTmin && Math.abs(VtuneA - VAold) < 0.01);
                    lockB = (VtuneB < VTmax && VtuneB > VTmin && Math.abs(VtuneB - VBold) < 0.01);

                    Log.i("----> GO DOWN with Vdown=" + Vdown + " VtuneA : "
                            + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

                    failed = waitForLock(board, pp1, pp2, 300, false);

                    // Going down, a rise of more than 0.1 below VTmax is only logged.
                    if (VtuneA - VAold > 0.1 && VtuneA < VTmax) {
                        Log.i("WARNING: oscilating A");
                    }
                    if (VtuneB - VBold > 0.1 && VtuneB < VTmax) {
                        Log.i("WARNING: oscilating B");
                    }

                    if (lockA || lockB) {

                        sleepMs(10);

                        // This wait scales with 1/sqrt(omega/6): omega 6 gives 1000 ms and omega
                        // 24 gives 500 ms.
                        failed = waitForLock(board, pp1, pp2, 1000 / Math.sqrt(M1.omega / (double) 6), false);

                        // Unlike the up sweep, a board stays locked here only if its reading-based
                        // flag and the lock check agree.
                        lockA = lockA && !failed.contains(ConnectionManager.Board.A);
                        lockB = lockB && !failed.contains(ConnectionManager.Board.B);

                        if (lockA || (boardB == true && lockB)) {

                            VAold = VtuneA;

                            tune = getTune();
                            VtuneA = tune[0];
                            VtuneB = tune[1];
                            // On the way down only the lower bound is rechecked with the new
                            // reading.
                            lockA = (VtuneA > VTmin && Math.abs(VtuneA - VAold) < 0.01);
                            if (lockA) {
                                // LOCK in QUAD
                                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");

                                // wait for lock
                                failed = waitForLock(board, pp1, pp2, 300, false);

                                lockA = !failed.contains(ConnectionManager.Board.A);
                                if (!lockA) {
                                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
                                    Log.i("A: Sorry, no");
                                }
                            }

                            lockB = (VtuneB > VTmin && Math.abs(VtuneB - VBold) < 0.01);
                            if (boardB && lockB) {
                                // LOCK in QUAD
                                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");

                                // wait for lock
                                failed = waitForLock(board, pp1, pp2, 300, false);

                                lockB = !failed.contains(ConnectionManager.Board.B);
                                if (!lockB) {
                                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
                                    Log.i("B: Sorry, no");
                                }
                            }

                        }
                    }

                    VAold = VtuneA;
                    VBold = VtuneB;

                    if (checkStopMeasurement(false)) {
                        return false;
                    }

                }

            }

            if (lockA && (!boardB || lockB)) {
                // locked, nothing to adjust
            } else {
                // adjust Vup Vdown
                Vdown = Vdown - ((2.6 - Vup) * 0.25);
                Vup = Vup + ((2.6 - Vup) * 0.25);
            }

        }

        Log.i(" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : Vup=" + Vup + " Vdown=" + Vdown);
        Log.i("     HELPER LOCKED with VtuneA : "
                + VtuneA + " VtuneB : " + VtuneB + "  failed=" + failed);

        // Settling times scale with 1/sqrt(omega/6) of board A's parameters: omega 6 gives 5000 ms
        // and omega 24 gives 2500 ms. M1 is therefore read even when only board B is locked.
        waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(M1.omega / (double) 6)));

        // The 80% loop resistances are sent to both boards, so this step needs both flags set.
        if (lockA && lockB) {

            // set R1 and R2 to 80%
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", 0.8 * M1.r1));
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", 0.8 * M1.r2));
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", 0.8 * M2.r1));
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", 0.8 * M2.r2));

            waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(M1.omega / (double) 6)));

            // check if the board is still locked
            failed = waitForLock(board, pp1, pp2, (double) (5000 / Math.sqrt(M1.omega / (double) 6)), false);

            waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(M1.omega / (double) 6)));

            Log.i("     AND in QUAD failed= " + failed);
        }

        // Only the most recent lock check decides the result, because each check overwrites the
        // earlier ones.
        if (failed == ConnectionManager.Board.NONE) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Locks in QUAD
     *
     * @param board board to lock
     * @param HelperA parameters to be set in HELPER mode for BOARD A (inner loop)
     * @param HelperB parameters to be set in HELPER mode for BOARD B (inner loop)
     * @param QuadA parameters to be set in QUAD mode for BOARD A
     * @param QuadB parameters to be set in QUAD mode for BOARD B
     * @param pp1 phase difference in HELPER
     * @param pp2 phase difference in QUAD
     *
     */
    private ConnectionManager.Board lockInQUAD(ConnectionManager.Board board,
            final LockParam HelperA, final LockParam HelperB,
            final LockParam QuadA, final LockParam QuadB,
            double pp1, double pp2) throws IOException {

        // Switches the requested boards to QUAD and turns on the M3 loop. It then steps R1 up from
        // R1/25 and sets R2, checking lock after each change; the steps depend on the analog board
        // type and on whether the device has an OCXO. Returns the boards whose last lock check
        // failed, or the full requested set when a stop is requested.
        ConnectionManager.Board failed = board;
        boolean boardA = board.contains(ConnectionManager.Board.A);
        boolean boardB = board.contains(ConnectionManager.Board.B);

        getTune();

        // set high pass filter
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F) {
            ConnectionManager.sendCommand(ConnectionManager.Board.Both,
                    ConnectionManager.Cmd.HIGHPASS, "1");
        }

        Log.i("* lock in QUAD");

        // QuadA is logged here and drives every timeout below, so it must be non-null even when
        // only board B is locked. QuadB is read only when board B is requested.
        Log.i("     Set parameters for QUAD A: "
                + QuadA.toString(false) + ", M3");
        if (boardB) {
            Log.i("     Set parameters for QUAD B: "
                    + QuadB.toString(false) + ", M3");
        }

        // according to the field/frequency we have to modify parameters
        double frequency = ConfigManager.getConfig().frequency;

        // switch to QUAD mode
        if (boardA) {
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
        }
        if (boardB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
        }

        // switch on M3 loop
        if (boardA) {
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", 25000.0));
        }
        if (boardB) {
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", 25000.0));
        }

        //************* R1 in QUAD MODE ************
        // R1 = R1/25
        if (boardA) {
            // R1 is first set to 1/25 of its value, rounded by roundResistance; for example, 50000
            // becomes 2000 before rounding. The full value is sent only after a lock check.
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", LockParam.roundResistance(QuadA.r1 / (double) 25)));
        }
        if (boardB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", LockParam.roundResistance(QuadB.r1 / (double) 25)));
        }

        // IF BOARD IS LOCKED
        failed = waitForLock(board, pp1, pp2, (double) (3000 / Math.sqrt(QuadA.omega / (double) 6)), true);
        Log.i("after R1/25 failed  = " + failed);

        // ANALOG_1F and ANALOG20G_1B boards skip the full-value steps. They end at 80% of R2 and
        // R1 instead, with R2 set first.
        if ((ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F)
                && (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG20G_1B)) {

            if (ConnectionManager.getCurrentDevice().hasOCXO()) {

                sleepMs((int) (5000 / Math.sqrt(QuadA.omega / (double) 6)));

                //************* R1 in QUAD MODE ************
                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadA.r1));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadB.r1));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (double) (3000 / Math.sqrt(QuadA.omega / (double) 6)), true);
                Log.i("after R1 failed  = " + failed);

                //************* R2 in QUAD MODE ************
                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadA.r2));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadB.r2));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (double) (3000 / Math.sqrt(QuadA.omega / (double) 6)), true);

                Log.i("after R2 failed = " + failed);

            } else {

                // Both bounds are exclusive: 220 to 250 MHz and 480 to 520 MHz take a fixed 2 s
                // settle. R2 later passes through ten times its value before nominal.
                if ((frequency > 220000000 && frequency < 250000000) || (frequency > 480000000 && frequency < 520000000)) {

                    sleepMs(2000);

                } else {
                    sleepMs((int) (3000 / Math.sqrt(QuadA.omega / (double) 6)));
                }

                //************* R1 in QUAD MODE ************

                // R1
                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadA.r1));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadB.r1));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (double) (5000 / Math.sqrt(QuadA.omega / (double) 6)), true);

                Log.i("after R1 failed = " + failed);

                // wait to see if the board is still locked
                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(QuadA.omega / (double) 6)));

                // This repeats the frequency test above, so the ten-times R2 step runs only inside
                // the two windows that took the fixed 2 s settle.
                if ((frequency > 220000000 && frequency < 250000000) || (frequency > 480000000 && frequency < 520000000)) {
                    //************* R2 in QUAD MODE ************

                    if (boardA) {
                        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                                String.format("%.0f", 10 * QuadA.r2));
                    }
                    if (boardB) {
                        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                                String.format("%.0f", 10 * QuadB.r2));
                    }

                    // IF BOARD IS LOCKED
                    failed = waitForLock(board, pp1, pp2,
                            (double) (5000 / Math.sqrt(QuadA.omega / (double) 6)), true);

                    Log.i("after R2x10 failed = " + failed);

                    sleepMs((int) (5000 / Math.sqrt(QuadA.omega / (double) 6)));

                }
                //************* R2 in QUAD MODE ************

                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadA.r2));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadB.r2));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (double) (5000 / Math.sqrt(QuadA.omega / (double) 6)), true);

                Log.i("after R2 failed = " + failed);

                // wait to see if the board is still locked
                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(QuadA.omega / (double) 6)));

                getTune();

            }

        } else {

            //************* R2 in QUAD MODE ************

            // R2 80%
            if (boardA) {
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                        String.format("%.0f", 0.8 * QuadA.r2));
            }
            if (boardB) {
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                        String.format("%.0f", 0.8 * QuadB.r2));
            }

            // IF BOARD IS LOCKED
            failed = waitForLock(board, pp1, pp2,
                    (double) (5000 / Math.sqrt(QuadA.omega / (double) 6)), true);

            Log.i("after R2 setting failed  = " + failed);

            //************* R1 in QUAD MODE ************

            // R1 80%
            if (boardA) {
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                        String.format("%.0f", 0.8 * QuadA.r1));
            }
            if (boardB) {
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                        String.format("%.0f", 0.8 * QuadB.r1));
            }

            // IF BOARD IS LOCKED
            failed = waitForLock(board, pp1, pp2,
                    (double) (5000 / Math.sqrt(QuadA.omega / (double) 6)), true);

            Log.i("after QUAD setting failed  = " + failed);

            if (failed == ConnectionManager.Board.NONE) {

                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(QuadA.omega / (double) 6)));
            }

            // read tune again
            getTune();

        }

        // A stop request reports every requested board as failed, regardless of the lock checks
        // above.
        if (checkStopMeasurement(false)) {
            return board;
        }

        return failed;

    }

}
