package com.ci123.pregnancywap;

/** A web page opened on its "url" extra; InnerWeb does the work. */
public class MyFriendLine extends InnerWeb {
}
