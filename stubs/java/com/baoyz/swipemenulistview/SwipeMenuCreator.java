// Stand-in for the swipe-menu list library, which no registry serves: builds a row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
