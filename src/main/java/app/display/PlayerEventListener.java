package app.display;

import a2.b0_2;
import a2.n_2;

import android.os.Handler;

import d1.n0_2;

import java.util.List;

import k0.b2_2;
import k0.j1_2;
import k0.l1_2;
import k0.m1_2;
import k0.n1_2;
import k0.y0_2;
import k0.y1_2;
import k0.z0_2;

/**
 * Receives player events for a timeline video player. Every callback except the error one forwards
 * to the default handlers, so only errors change behaviour.
 */
class PlayerEventListener implements l1_2.e_2 {
    final y1_2 player;

    /**
     * The view argument is not stored. Only the player is kept, to be stopped on error.
     */
    PlayerEventListener(TimelineView view, y1_2 player){
        this.player = player;
    }

    @Override
    public void v(y0_2 mediaItem, int reason) {
        m1_2.f(this, mediaItem, reason);
    }

    @Override
    public void B() {
        n_2.a(this);
    }

    @Override
    public void s(z0_2 error) {
        m1_2.g(this, error);
    }

    @Override
    public void A(boolean isLoading) {
        m1_2.c(this, isLoading);
    }

    @Override
    public void g(boolean playWhenReady, int playbackState) {
        m1_2.m(this, playWhenReady, playbackState);
    }

    @Override
    public void m0(boolean value) {
        m1_2.d(this, value);
    }

    @Override
    public void i(int value) {
        m1_2.n(this, value);
    }

    @Override
    public void Z(boolean shuffleModeEnabled) {
        m1_2.r(this, shuffleModeEnabled);
    }

    @Override
    public void d(b0_2 trackSelections) {
        n_2.d(this, trackSelections);
    }

    /**
     * An error does not stop the player at once. A stop is posted three seconds later, and the
     * player is not released.
     */
    @Override
    public void D(k0.n_2 error) {
        // stop the player after a short delay
        new Handler().postDelayed(new PlayerStopRunnable(this), 3 * 1000);
    }

    @Override
    public void e(int value) {
        m1_2.k(this, value);
    }

    @Override
    public void V(v0.a_2 videoSize) {
        n1_2.b(this, videoSize);
    }

    @Override
    public void x(b2_2 timeline, int reason) {
        m1_2.t(this, timeline, reason);
    }

    @Override
    public void C() {
        m1_2.q(this);
    }

    @Override
    public void F(o0.a_2 metadata) {
        o0.b_2.a(this, metadata);
    }
    @Override
    public void h(boolean isLoading) {
        m1_2.e(this, isLoading);
    }

    @Override
    public void R(int value) {
        m1_2.j(this, value);
    }

    @Override
    public void H(l1_2.b_2 events) {
        m1_2.a(this, events);
    }

    @Override
    public void t(n0_2 trackGroups, w1.l_2 trackSelection) {
        m1_2.v(this, trackGroups, trackSelection);
    }
    @Override
    public void b(j1_2 parameters) {
        m1_2.i(this, parameters);
    }
    @Override
    public void O(l1_2.f_2 oldPosition, l1_2.f_2 newPosition, int reason) {
        m1_2.o(this, oldPosition, newPosition, reason);
    }

    @Override
    public void l0(int videoIndex, boolean playWhenReady) {
        o0.b_2.b(this, videoIndex, playWhenReady);
    }

    @Override
    public void G(List cues) {
        n1_2.a(this, cues);
    }

    @Override
    public void n(List items) {
        m1_2.s(this, items);
    }

    @Override
    public void f(int repeatMode) {
        m1_2.p(this, repeatMode);
    }

    @Override
    public void M(b2_2 timeline, Object manifest, int reason) {
        m1_2.u(this, timeline, manifest, reason);
    }

    @Override
    public void S(boolean playWhenReady, int playbackState) {
        m1_2.h(this, playWhenReady, playbackState);
    }

    @Override
    public void a0(int width, int height) {
        n_2.b(this, width, height);
    }

    @Override
    public void l(int width, int height, int rotationDegrees, float pixelWidthHeightRatio) {
        n_2.c(this, width, height, rotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void a(boolean audioSessionId) {
        m0.f_2.a(this, audioSessionId);
    }

    @Override

    public void u(l1_2 player, l1_2.d_2 events){
        m1_2.b(this, player, events);
    }
}
