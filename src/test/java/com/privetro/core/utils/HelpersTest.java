/*
 * Exercises three helpers, each test on its own. It checks that ContextUtils holds and drops a
 * table's FlowData, that LogUtils logs only calls slower than a threshold, and that ActorUtils
 * starts an actor in a system named after its type and stops it.
 */
package com.privetro.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import com.google.common.collect.Lists;
import com.privetro.core.domain.FlowData;
import com.privetro.core.enums.ActorType;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/**
 * The context helpers, LogUtils and ActorUtils.
 */
class HelpersTest {

  @Test
  void clearRemovesTheTablesContext() {
    FlowData flowData = new FlowData();
    flowData.setTableId(601);
    flowData.setTotal(10);
    flowData.setLeftCnt(4);
    ContextUtils.setContext(601, flowData);
    // The count is total minus leftCnt: 10 - 4 = 6.
    assertEquals(6, ContextUtils.getCount(601));
    assertTrue(ContextUtils.tableIdList().contains(601));

    ContextUtils.clear(601);

    assertFalse(ContextUtils.getContextMap().containsKey(601));
  }

  @Test
  void logUtilsLogsOnlyPastItsThreshold() {
    List<String> logged = Lists.newArrayList();
    // Every call on the proxy is recorded as "methodName:firstArgument" and returns null, so the
    // list shows which log calls were made.
    Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Logger.class},
        (proxy, method, args) -> logged.add(method.getName() + ":" + args[0]) ? null : null);

    // The start time is now and the threshold is 10 seconds, so this call is expected to log
    // nothing.
    LogUtils.info(logger, "fast", System.currentTimeMillis(), 10_000);
    // The start time is 5 seconds back and the threshold is 1 second, so this call is expected to
    // produce the single logged entry.
    LogUtils.info(logger, "slow", System.currentTimeMillis() - 5_000, 1_000);

    assertEquals(1, logged.size());
    assertTrue(logged.get(0).startsWith("info:slow"), logged.get(0));
  }

  public static class Probe extends AbstractActor {
    /**
     * The futures are static, so the test can read them without a reference to the actor instance.
     * Each completes only once.
     */
    static final CompletableFuture<String> SYSTEM = new CompletableFuture<>();
    static final CompletableFuture<Boolean> STOPPED = new CompletableFuture<>();

    @Override
    public Receive createReceive() {
      // Any message completes SYSTEM with the name of the actor system the actor runs in.
      return receiveBuilder().matchAny(message -> SYSTEM.complete(getContext().getSystem().name())).build();
    }

    @Override
    public void postStop() {
      STOPPED.complete(true);
    }
  }

  @Test
  void actorRunsInItsTypesSystemAndStops() throws Exception {
    ActorRef actorRef = ActorUtils.actorOf(ActorType.RELATE_FIELD_CACHE, Probe.class);
    actorRef.tell("ping", ActorRef.noSender());
    // The system name must equal the ActorType constant's name.
    assertEquals("RELATE_FIELD_CACHE", Probe.SYSTEM.get(10, TimeUnit.SECONDS));

    ActorUtils.shutdown(ActorType.RELATE_FIELD_CACHE, actorRef);

    // postStop runs once the actor has stopped, so STOPPED completing shows that shutdown stopped
    // it.
    assertTrue(Probe.STOPPED.get(10, TimeUnit.SECONDS));
  }
}
