import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTitle() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor("screenState", 4, 30));
    }
}
