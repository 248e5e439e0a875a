package com.cq.icity;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.cq.icity.permission.JPUSH_MESSAGE";
  }
}
