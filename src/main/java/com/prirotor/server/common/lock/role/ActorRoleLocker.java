/*
 * Role locker whose answers come from looking up the role's actor in the ActorServer actor system.
 */
package com.prirotor.server.common.lock.role;

import com.prirotor.server.main.actor.ActorServer;
import com.prirotor.util.actor.Actor;
import com.prirotor.util.actor.ActorSystem;

@Deprecated
public class ActorRoleLocker implements RoleLocker {

    /**
     * True only when the actor system has an actor registered under the role id.
     */
    public boolean lock(long roleId) {
        ActorSystem actorSystem = ActorServer.getActorSystem();
        Actor roleActor = actorSystem.getActor(roleId);
        if (roleActor != null) {
            return true;
        }
        return false;
    }

    /**
     * Performs the same lookup as lock.
     */
    public boolean unlock(long roleId) {
        ActorSystem actorSystem = ActorServer.getActorSystem();
        Actor roleActor = actorSystem.getActor(roleId);
        if (roleActor != null) {
            return true;
        }
        return false;
    }
}
