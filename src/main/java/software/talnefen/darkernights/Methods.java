package software.talnefen.darkernights;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class Methods
{

    public static void console(String string)
    {
        Bukkit.getServer().getConsoleSender().sendMessage(string);
    }

    /**
     * True when the dotted version "other" is newer than "current": ("1.15", "1.16") gives true,
     * ("1.19", "1.16") false. Missing parts count as 0.
     */
    public static boolean newVersion(String current, String other)
    {
        String[] currentParts = current.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(currentParts.length, otherParts.length); i++) {
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (currentPart != otherPart) {
                return otherPart > currentPart;
            }
        }
        return false;
    }

    public static int getViewDistance(World world)
    {
        return world.getViewDistance();
    }

    /**
     * Orders the entries by value. Equal values never compare as equal, so no entry is dropped.
     */
    public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map)
    {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<>((entry1, entry2) -> {
            int result = entry1.getValue().compareTo(entry2.getValue());
            return result != 0 ? result : 1;
        });
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }
}
