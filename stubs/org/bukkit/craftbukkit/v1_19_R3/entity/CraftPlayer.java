// Stand-in for CraftBukkit's CraftPlayer: a player of the stand-in server. It keeps and prints the
// messages it is sent; the client end of its connection keeps every packet it receives.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<Object> received;
    private final String name;
    private final boolean op;
    private final EntityPlayer handle;
    private volatile Location location;

    public CraftPlayer(String name, boolean op, Location location, EntityPlayer handle, List<Object> received) {
        this.name = name;
        this.op = op;
        this.location = location;
        this.handle = handle;
        this.received = received;
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    /** Permissions default to operators, as in Bukkit. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }
}
