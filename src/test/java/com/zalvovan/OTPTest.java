package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

/** A player's id handed to another device's player with an OTP issued on the gateway. */
@RunWith(RobolectricTestRunner.class)
public class OTPTest {
    @Test
    public void anIssuedOtpNamesItsOwnerAndCopiesItsIdOnce() throws Exception {
        PublisherServer server = PublisherServer.start();
        Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Session session = Session.getInstance();
        String owner = session.getPlayerID();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        session.issueOTP((result, otp, histories) -> answer.set(new Object[]{result, otp}));
        Sdk.idleUntil(() -> answer.get() != null);
        String otp = (String) answer.get()[1];
        assertEquals(Session.OTP_LENGTH, otp.length());

        // another player: the code names its owner, and verifying it takes the owner's id over
        session.resetSession();
        assertTrue(Sdk.signIn().isSuccess());
        String other = session.getPlayerID();
        answer.set(null);
        session.requestOTPInfo(otp, (result, info, restrict) -> answer.set(new Object[]{result, info}));
        Sdk.idleUntil(() -> answer.get() != null);
        assertEquals(owner, ((Session.OTPInfo) answer.get()[1]).getPlayerID());
        answer.set(null);
        session.copyPlayerIDWithOTP(otp, (result, restrict) -> answer.set(new Object[]{result}));
        Sdk.idleUntil(() -> answer.get() != null);
        assertTrue(answer.get()[0].toString(), ((Result) answer.get()[0]).isSuccess());
        assertEquals(owner, session.getPlayerID());

        // the code is used up; the owner's next code lists who took its id over
        assertTrue(Sdk.signIn().isSuccess());
        answer.set(null);
        session.copyPlayerIDWithOTP(otp, (result, restrict) -> answer.set(new Object[]{result}));
        Sdk.idleUntil(() -> answer.get() != null);
        assertEquals(-105102, ((Result) answer.get()[0]).getDetailCode());
        AtomicReference<List<Session.OTPAuthenticationHistory>> histories = new AtomicReference<>();
        session.issueOTP((result, code, list) -> histories.set(list));
        Sdk.idleUntil(() -> histories.get() != null);
        assertEquals(other, histories.get().get(0).getPlayerID());
        server.stop();
    }
}
