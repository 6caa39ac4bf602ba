package com.fenvinix.LocationPilot.model;

import java.util.HashMap;
import java.util.Map;

public class ItemStore {
  private Map<String, Item> items;

  public ItemStore(){
    items = new HashMap<>();
  }

  public void addItem(Item item) {
    if (items.containsKey(item.getKey())) {
      items.remove(item.getKey());
    }
    items.put(item.getKey(), item);
  }

  public Item createItem() {
    return new Item();
  }

  public Item getItem(String key) {
    if (items.containsKey(key)) {
      return items.get(key);
    }
    return new Item();
  }

  public class Item{
    private int count;
    private String key;
    private int level;
    private int rank;

    public int getLevel() {
      return level;
    }

    public int getRank() {
      return rank;
    }

    public int getCount() {
      return count;
    }

    public String getKey() {
      return key;
    }

    public void setLevel(int level) {
      this.level = level;
    }

    public void setRank(int rank) {
      this.rank = rank;
    }

    public void setDelay(int delay) {

    }

    public void setLimit(int limit) {

    }

    public void setCount(int count) {
      this.count = count;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public void setOffset(int offset) {

    }

    public void setRetries(int retries) {

    }

    public void setScore(int score) {

    }

    public void setTimeout(int timeout) {

    }

    public void setWeight(int weight) {

    }
  }
}
