/*
 * Keeps one Akka ActorSystem per ActorType, created when the class loads. Its helpers spawn a new
 * actor in the matching system and send that actor a message with no sender. The actor class is
 * looked up in ACTOR_CLASS_MAP by ActorType. Callers either pass a message object, or pass
 * constructor arguments and send OperType.SAVE or an OperType they choose.
 */
package com.privetro.core.utils;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.google.common.collect.Maps;
import com.privetro.core.enums.ActorType;
import com.privetro.core.enums.OperType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actor 发送工具类
 */
public class ActorUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(ActorUtils.class);

  private static final Map<ActorType, ActorSystem> ACTOR_SYSTEM_MAP = Maps.newHashMapWithExpectedSize(20);

  private static final Map<ActorType, Class> ACTOR_CLASS_MAP = Maps.newHashMapWithExpectedSize(20);

  static {
    for (ActorType actorType : ActorType.values()) {
      ActorSystem actorSystem = ActorSystem.create(actorType.toString());
      ACTOR_SYSTEM_MAP.put(actorType, actorSystem);
    }
  }

  /**
   * Creates a new system on every call, and that system is never put in ACTOR_SYSTEM_MAP.
   */
  public static ActorSystem actorSystem(String actorName) {
    return ActorSystem.create(actorName);
  }

  public static void tell(ActorType actorType, Object paramObj) {
    Class clazz = ACTOR_CLASS_MAP.get(actorType);

    ActorSystem actorSystem = ACTOR_SYSTEM_MAP.get(actorType);

    // Every call creates a fresh actor with no constructor arguments, so an actor is never reused
    // across messages.
    actorSystem.actorOf(Props.create(clazz)).tell(paramObj, ActorRef.noSender());
  }


  public static void tell(ActorType actorType, Object... args) {
    Class clazz = ACTOR_CLASS_MAP.get(actorType);

    ActorSystem actorSystem = ACTOR_SYSTEM_MAP.get(actorType);

    // Here args go to the actor's constructor, and the message sent is always OperType.SAVE.
    actorSystem.actorOf(Props.create(clazz, args)).tell(OperType.SAVE, ActorRef.noSender());
  }

  public static void tell(OperType operType, ActorType actorType, Object... args) {
    Class clazz = ACTOR_CLASS_MAP.get(actorType);

    ActorSystem actorSystem = ACTOR_SYSTEM_MAP.get(actorType);

    actorSystem.actorOf(Props.create(clazz, args)).tell(operType, ActorRef.noSender());
  }

  public static ActorRef actorOf(ActorType actorType, Class clazz, Object... args) {
    return ACTOR_SYSTEM_MAP.get(actorType).actorOf(Props.create(clazz, args));
  }

  public static void shutdown(ActorType actorType, ActorRef actorRef) {
    LOGGER.info("关闭ACTOR：" + actorType.toString());
    // Only the given actor is stopped; the type's ActorSystem keeps running.
    if (ACTOR_SYSTEM_MAP.containsKey(actorType)) {
      ACTOR_SYSTEM_MAP.get(actorType).stop(actorRef);
    }
  }
}
