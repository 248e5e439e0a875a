/*
 * Shows a row of images in a ViewPager and turns the pages automatically. An init method builds
 * the pages from drawable ids or image URLs and adds indicator dots when there is more than one
 * page. setupViewPager then attaches the adapter and schedules a task on a single background
 * thread. Every 3 s that task posts the current index to a Handler, which sets the page on the
 * widget's constructing thread, and then advances the index with wrap-around. Swipes update the
 * index and dots, and touching the pager pauses the timer.
 */
package com.cq.icity.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cq.icity.R;
import com.cq.icity.adapter.ViewPaperAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ViewPage广告条控件
 */
public class ViewPagerWidget extends LinearLayout {

    private Context context;//上下文
    
    private View mainView;//主视图
   
    private List<Integer> localImageResourcesId;//导航图片资源ID
    
    private List<String> networkImageUrl;//网络图片Url
    
    private ViewGroup viewGroup;//布局
    
    private ViewPager viewPager;//viewpager 
    
    private List<View> viewPictures;//广告条图片集合
    
    /**
     * Holds one dot per page, indexed like viewPictures; it is first assigned when a list with
     * more than one page is shown.
     */
    private ImageView[] imageViews = null; //滚动图片下标icon 
    
    /**
     * The most recently created dot; used only as a scratch reference while initPagerImageView
     * builds the row.
     */
    private ImageView imageView = null;
    
    //当前轮换显示的图片条目的索引值
    private AtomicInteger   what  =  new  AtomicInteger( 0 );
    
    //异步任务线程池
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    
    private ScheduledFuture<?> adViewPagerFuture;//当前的自动轮播任务
    
    private ViewPaperAdapter viewPaperAdapter;
    
    // 是否继续自动轮播（触摸时暂停）
    private boolean isContinue = true;
    
 // 异步接收消息并处理
    private final Handler viewHandler = new  Handler() {

        // msg.what carries the page index sent by the timer task. The Handler was created without
        // a Looper argument, so it is bound to the thread that constructed the widget, and the
        // page change runs there rather than on the executor thread.
        @Override
        public  void  handleMessage( Message msg) {
            viewPager.setCurrentItem(msg.what);
            super .handleMessage(msg);
        }

    };
    
    public ViewPagerWidget(Context context) {
        this(context, null);
    }

    public ViewPagerWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public ViewPagerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Inflating with this widget as the root attaches the layout and returns the widget
        // itself, so mainView is this view.
        mainView = inflate(context, R.layout.view_pager_widget, this);
        viewPager = (ViewPager) mainView.findViewById(R.id.viewpager_main);
        viewGroup = (ViewGroup)mainView.findViewById(R.id.viewgroup_main);
        viewPictures = new ArrayList<View>();
        localImageResourcesId = new ArrayList<Integer>();
        networkImageUrl = new ArrayList<String>();
    }
    
    /*
    * @describe:使用本地图片初始化viewpage
    * @param:imageResourceIds 导航图片的资源ID
    * @return:无返回值
    */
    public void initViewPageFromLocalImages(List<Integer> imageResourceIds) {
        // Keeps the caller's list itself; page views from any earlier call are dropped before the
        // new ones are built.
        localImageResourcesId = imageResourceIds;
        viewPictures.clear();//清空列表
        // 初始化图片资源
        initLocalImages();
        // A single page needs no dots, so with zero or one image the dot row is hidden and no dots
        // are created.
        if (viewPictures.size() > 1) {
        
            // 初始化小区域控件
            initPagerImageView();
            
        } else {
            viewGroup.setVisibility(GONE);
        }
        
        // 组装控件
        setupViewPager();
    }
    
    /*
    * @describe:使用网络图片，初始化viewpage
    * @param:networkImageUrls 网络图片路径
    * @param:imageLoader 图片加载器
    * @return:无返回值
    */
    public void initViewPageFromNetworkImages(List<String> networkImageUrls , ImageLoader imageLoader) {
        this.networkImageUrl = networkImageUrls;
        viewPictures.clear();//清空列表
        
        // 初始化图片资源
        initNetworkImages(imageLoader);
        if (viewPictures.size() > 1) {
        
            // 初始化小区域控件
            initPagerImageView();
            
        } else {
            viewGroup.setVisibility(GONE);
        }
        
        // 组装控件
        setupViewPager();
    }
    
    /*
     * @describe:根据本地图片资源ID创建图片视图
     * @return:无返回值
     */
    private void initLocalImages(){
        // Each id becomes the background of a new ImageView, so the drawable is stretched to the
        // page bounds.
        for (Integer imagesId : localImageResourcesId) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(imagesId);
            viewPictures.add(imageView);
        }
    }
    
    /*
    * @describe:根据网络图片URL创建图片视图
    * @param:imageLoader 图片加载器
    * @return:无返回值
    */
    private void initNetworkImages(ImageLoader imageLoader) {
        for (String url : networkImageUrl) {
            NetworkImageView networkImageView = new NetworkImageView(context);
            // FIT_XY stretches each image to fill the page; the same drawable is shown while
            // loading and when loading fails.
            networkImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            networkImageView.setDefaultImageResId(R.drawable.video_ad);
            networkImageView.setErrorImageResId(R.drawable.video_ad);
            networkImageView.setImageUrl(url,imageLoader);
            viewPictures.add(networkImageView);
        }
    }
    
   /*
   * @describe:轮换条对应的圆点图标初始化
   * @param:无参数
   * @return:无返回值
   */
    private void initPagerImageView() {
        // Rebuilt on every call so its length always matches the current page count.
        imageViews = new ImageView[viewPictures.size()];
        viewGroup.removeAllViews();//清除上次初始化的圆点
        // 为图片资源分配imageview小控件
        for (int i = 0; i < viewPictures.size(); i++) {
            imageView = new ImageView(mainView.getContext());

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Leaves a 15-pixel gap to the right of each dot; setMargins takes pixels, not dp.
            lp.setMargins(0,0,15,0);

            imageView.setLayoutParams(lp);
            imageViews[i] = imageView;
            if (i == 0) {
                // 初始选中第一项
                imageViews[i].setBackgroundResource(R.drawable.dot2);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.dot1);
            }
            viewGroup.addView(imageViews[i]);
        }
    }
    
    /*
     * @describe:组装viewpager并启动自动轮播
     * @return:无返回值
     */
    private void setupViewPager() {
        // 注册viewpage的滑动页数监听器
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        viewPaperAdapter = new ViewPaperAdapter(viewPictures);
        viewPager.setAdapter(viewPaperAdapter);
        // Keeps one page on each side of the current one alive, so the next banner already exists
        // when the timer moves to it.
        viewPager.setOffscreenPageLimit(1);
        // 注册viewpage的触屏事件处理器
        viewPager.setOnTouchListener(new GuideOnTouchListener());
        // Starts immediately, then repeats every 3 s on the executor thread. Each call to
        // setupViewPager replaces the task that an earlier call scheduled.
        if (adViewPagerFuture != null) {
            // cancel(false) lets a tick that is already running finish instead of interrupting it.
            adViewPagerFuture.cancel(false);
        }
        // The first run has no delay, so the current index is posted at once.
        adViewPagerFuture = scheduledExecutorService.scheduleAtFixedRate(new adViewPagerTask(), 0, 3, TimeUnit.SECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone: stop the timer thread, which would otherwise hold this widget.
        scheduledExecutorService.shutdown();
    }

    private final class GuidePageChangeListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Storing the swiped-to position makes the next timer tick continue from the page the
            // user chose, not from the old index.
            what.getAndSet( position);
            // Example with four dots and position 2: dot 2 gets dot2, and dots 0, 1 and 3 get
            // dot1.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[position]
                        .setBackgroundResource(R.drawable.dot2);
                if (position != i) {
                    imageViews[i]
                            .setBackgroundResource(R.drawable.dot1);
                }
            }
        }
    }

    private final class GuideOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN and MOVE pause the timer, while UP, CANCEL and every other action resume it.
            // The schedule itself keeps running and only the task checks this flag.
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                isContinue = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                isContinue = true;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isContinue = false;
                break;

            default:
                isContinue = true;
                break;
            }
            // Returning false leaves the event to the ViewPager, so swiping still works.
            return false;
        }

    }

    private class adViewPagerTask implements Runnable {

        @Override
        public void run() {
            // While paused, a tick does nothing, so the index is neither posted nor advanced.
            if (isContinue) {
                // The message is sent before the index advances, so the page shown is the one the
                // index held at this tick.
                viewHandler.sendEmptyMessage(what.get());
                whatOption();
            }
        }

        private void whatOption() {
           // Wraps after the last page: with three pages the index goes 0, 1, 2, then back to 0.
           // With no pages, size minus one is -1, so the index stays at 0.
           if (what.get() >= viewPictures.size() - 1) {
               what.set(0);
           } else {
               what.incrementAndGet();
           }
        }

    }
}
