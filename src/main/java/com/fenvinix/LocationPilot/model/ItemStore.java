/*
 * Holds items keyed by their key string, each carrying a top speed, a clock-in time and the
 * kilometres driven. Item is an inner class tied to a store instance, so callers get new items
 * through createItem, fill them in, then hand them to addItem.
 */
package com.fenvinix.LocationPilot.model;

import java.util.HashMap;
import java.util.Map;

public class ItemStore {
  private Map<String, Item> items;

  public ItemStore(){
    items = new HashMap<>();
  }

  /**
   * A later item with the same key replaces the earlier one. The key is read only when adding, so
   * changing it afterwards leaves the map entry under the old key.
   */
  public void addItem(Item item) {
    if (items.containsKey(item.getKey())) {
      items.remove(item.getKey());
    }
    items.put(item.getKey(), item);
  }

  public Item createItem() {
    return new Item();
  }

  /**
   * A missing key yields a fresh blank Item that is not put into the map, so edits to it are lost
   * unless it is passed to addItem.
   */
  public Item getItem(String key) {
    if (items.containsKey(key)) {
      return items.get(key);
    }
    return new Item();
  }

  public class Item{
    // The field names are the saved JSON keys: count holds the top speed, level the clock-in time
    // and rank the kilometres driven.
    private int count;
    private String key;
    private int level;
    private int rank;

    public int getClockInTime() {
      return level;
    }

    public int getKilometersDriven() {
      return rank;
    }

    public int getTopSpeed() {
      return count;
    }

    public String getKey() {
      return key;
    }

    public void setClockInTime(int clockInTime) {
      this.level = clockInTime;
    }

    public void setKilometersDriven(int kilometersDriven) {
      this.rank = kilometersDriven;
    }

    public void setOrdersCanceled(int ordersCanceled) {

    }

    public void setOrdersNew(int ordersNew) {

    }

    public void setTopSpeed(int topSpeed) {
      this.count = topSpeed;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public void setOrdersRejected(int ordersRejected) {

    }

    public void setOrdersDelivered(int ordersDelivered) {

    }

    public void setOrdersAccepted(int ordersAccepted) {

    }

    public void setOrdersCompleted(int ordersCompleted) {

    }

    public void setOrdersActive(int ordersActive) {

    }
  }
}
