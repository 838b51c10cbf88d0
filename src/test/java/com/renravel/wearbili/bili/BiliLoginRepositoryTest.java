/*
 * Checks the sign-in client against the test server. BiliSigner.sign adds the appkey to the form
 * and returns a fixed digest for a fixed form. pollLogin maps the server's poll answers to
 * waiting, expired and error states, and fetchMyInfo turns a not-signed-in answer into an
 * IOException carrying the server's message.
 */
package com.renravel.wearbili.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.renravel.wearbili.bili.model.PollLoginResult;
import com.renravel.wearbili.StandInTest;

import org.junit.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The sign and the poll answer mapping, through the stand-in. */
public class BiliLoginRepositoryTest extends StandInTest {
    @Test
    public void signAddsAppKeyAndHashesTheSortedEncodedForm() throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("ts", "1700000000");
        form.put("local_id", "0");
        // The space and the slash in auth_code make the expected digest depend on how values are
        // URL-encoded before hashing; sign also adds appkey into form itself, as the next
        // assertion reads.
        form.put("auth_code", "a b/c");
        assertEquals("cd0710f6afa0f1fac340ba2e85249c1f", BiliSigner.sign(form));
        assertEquals("44c3bdf60bd45c6f", form.get("appkey"));
    }

    @Test
    public void pollMapsWaitingExpiredAndErrorAnswers() throws Exception {
        BiliLoginRepository repository = new BiliLoginRepository();
        String authCode = repository.requestQrCode().getAuthCode();
        // A fresh code that has not been scanned gets 86039 from the server, while an unknown code
        // gets 86038, which maps to expired.
        assertEquals(PollLoginResult.STATUS_WAITING, repository.pollLogin(authCode).getStatus());
        assertEquals(PollLoginResult.STATUS_EXPIRED, repository.pollLogin("no-such-code").getStatus());

        standIn.failNext("x/passport-tv-login/qrcode/poll", -400, "请求错误");
        PollLoginResult error = repository.pollLogin(authCode);
        assertEquals(PollLoginResult.STATUS_ERROR, error.getStatus());
        assertEquals("请求错误", error.getMessage());
    }

    @Test
    public void myInfoWithoutSessionThrowsServerMessage() {
        // The server holds no session for this SESSDATA, so it answers -101 with its not-signed-in
        // message.
        IOException e = assertThrows(IOException.class, () -> new BiliLoginRepository().fetchMyInfo("SESSDATA=none"));
        assertEquals("账号未登录", e.getMessage());
    }
}
