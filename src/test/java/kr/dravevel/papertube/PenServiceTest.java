package kr.dravevel.papertube;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PenService's rules for the printed symbols (J17): which pen strokes on a symbol sheet fire a symbol. */
@RunWith(RobolectricTestRunner.class)
public class PenServiceTest {

    private static List<String> symbolsFired() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "kr.dravevel.papertube.broadcast.action.symbol_action".equals(i.getAction()))
                .map(i -> i.getStringExtra("symbol_para")).collect(Collectors.toList());
    }

    @Test
    public void aSymbolFiresOnlyForAStrokeThatStartsAndEndsInIt() throws Exception {
        AppRun.startToMainMenu();
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();
        PenCtrl.getInstance().connect(pen.address);
        Screens.wait(100);

        // On the controller sheet 3/27/161, undo's square is x 46-56, y 10-20; redo's is x 58-68.
        pen.tap(3, 27, 161, 1, 51, 15);
        Screens.wait(100);
        assertEquals(List.of("undo"), symbolsFired());

        // Down in undo, up outside any symbol: nothing.
        pen.down(3, 27, 161, 1, 51, 15, 200);
        pen.move(51, 18, 200);
        pen.up(51, 21, 200);
        // Down in undo, up in redo: nothing.
        pen.down(3, 27, 161, 1, 51, 15, 200);
        pen.up(63, 15, 200);
        Screens.wait(100);
        assertEquals(List.of("undo"), symbolsFired());

        // Out and back in: only the down and up dots count.
        pen.down(3, 27, 161, 1, 63, 15, 200);
        pen.move(63, 30, 200);
        pen.up(64, 16, 200);
        Screens.wait(100);
        assertEquals(List.of("undo", "redo"), symbolsFired());
        // Dots on a symbol sheet are never stored as strokes.
        assertTrue(PDFHelper.INSTANCE.strokeMap.isEmpty());
    }
}
