/*
 * Wraps the home page payload in a nested IndexData that holds five lists: top entries, banners,
 * photos, praise strings and articles.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 首页数据
 */
public class IndexBean {

    private IndexData data;

    public IndexData getData() {
        return data;
    }

    /** 首页内容 */
    public static class IndexData {
        /**
         * IndexData is a static nested class, so it can be created without an IndexBean; each list
         * getter returns the stored list itself, or null.
         */
        private ArrayList<Apply> tops;
        private ArrayList<Banner> banners;
        private ArrayList<PhotoPic> photos;
        private ArrayList<String> praise;
        private ArrayList<WenzhangBean> articles;

        public ArrayList<Apply> getTops() {
            return tops;
        }

        public ArrayList<Banner> getBanners() {
            return banners;
        }

        public ArrayList<PhotoPic> getPhotos() {
            return photos;
        }

        public ArrayList<String> getPraise() {
            return praise;
        }

        public ArrayList<WenzhangBean> getArticles() {
            return articles;
        }
    }
}
