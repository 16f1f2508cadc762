import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheIntro() {
        Harness.start();
        assertTrue(Harness.scene() instanceof MenuScreen);
    }
}
