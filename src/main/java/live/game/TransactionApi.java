/*
 * Wraps the trading endpoints of a Retrofit service in one shared client whose request methods all
 * follow the same path: build a Call from TransactionService, hand it with a BaseCallback to the
 * inherited execute, and relay the outcome through CallbackDispatcher. Callers pass a target
 * object plus two action names. The success action receives the parsed model, nothing, or a single
 * field, and the error action always receives the status code and error text. No per-request state
 * is kept in fields, so the request methods can be called in any order once getInstance has
 * created the client.
 */
package live.game;

import android.content.Context;

import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.transaction.model.GameIndexListParse;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;
import live.eyo.app.ui.home.transaction.model.GoodsOrderModel;
import live.eyo.app.ui.home.transaction.model.SaleSmallAccountParse;
import live.eyo.app.ui.home.transaction.model.TransBuyHeaderModel;
import live.eyo.app.ui.home.transaction.model.TransSellModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 卖号大厅变现接口请求
 */

public class TransactionApi extends BaseApiClient {

    /**
     * Lazily created shared instance, assigned only inside getInstance.
     */
    private static TransactionApi instance;
    /**
     * Retrofit proxy built once in the constructor from the shared RetrofitClient; every request
     * method builds its Call from it.
     */
    private TransactionService service;

    /**
     * Private, so getInstance is the only way to obtain a client; the Context is handed to
     * BaseApiClient.
     */
    private TransactionApi(Context context) {
        super(context);
        this.service = RetrofitClient.getInstance().create(TransactionService.class);
    }

    /**
     * Only the first call constructs the client, so a Context passed on later calls is not used;
     * both the method lock and the class lock guard construction, so concurrent first calls still
     * create one instance.
     */
    public synchronized static TransactionApi getInstance(Context context) {
        if (instance == null) {
            synchronized (TransactionApi.class) {
                if (instance == null) {
                    instance = new TransactionApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * 买号人首页/获取头部(收藏，浏览记录,订单,个人信息）
     */
    public void fetchTransBuyHeader(final Object target, final String successAction, final String errorAction) {
        // Requests the buyer home header without form fields; on success the parsed
        // TransBuyHeaderModel goes unchanged to successAction together with target.
        execute(service.getHeadBuyerInfo(), new BaseCallback<TransBuyHeaderModel>() {
            @Override
            public void onSuccess(TransBuyHeaderModel homeBean) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, homeBean);
            }

            @Override
            public void onError(int status, String error) {
                // Error path used by every request here: same target and errorAction, then status
                // and message, so one error handler can serve several requests.
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 首页-获取游戏索引
     */
    public void fetchGameIndex(final Object target, final String successAction, final String errorAction) {
        // Loads the full game index from getAllGame; the result has the same GameIndexListParse
        // type as fetchPlayGameIndex, so one success handler can parse both even though the
        // endpoints differ.
        execute(service.listAllGames(), new BaseCallback<GameIndexListParse>() {
            @Override
            public void onSuccess(GameIndexListParse gameIndexListParse) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, gameIndexListParse);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 首页-获取热门游戏游戏列表
     */
    public void fetchGameList(final Object target, final String successAction, final String errorAction) {
        // The hot-game list comes from getGoodsByPlayedGame and is typed as GameListParse, unlike
        // the two index requests around it.
        execute(service.listGamesByPlayed(), new BaseCallback<GameListParse>() {
            @Override
            public void onSuccess(GameListParse gameListParse) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, gameListParse);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 首页-获取游戏索引
     */
    public void fetchPlayGameIndex(final Object target, final String successAction, final String errorAction) {
        // Shares the response type and Javadoc of fetchGameIndex but calls the playgame4 endpoint
        // instead of getAllGame, so choosing one or the other changes which endpoint answers.
        execute(service.listPlayingGames(), new BaseCallback<GameIndexListParse>() {
            @Override
            public void onSuccess(GameIndexListParse gameIndexListParse) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, gameIndexListParse);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 我要卖号-发布入口
     */
    public void fetchSellMerchants(final Object target, final String successAction, final String errorAction) {
        // Loads the sell-entry data as TransSellModel from the merchants endpoint; no paging or
        // filter fields are sent.
        execute(service.listMerchants(), new BaseCallback<TransSellModel>() {
            @Override
            public void onSuccess(TransSellModel transSellModel) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, transSellModel);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取买号人首页数据
     */
    public void fetchMainBuyerGoods(final Object target, final int pageNumber, final int pageSize, final String gameType, final int priceSort, final String successAction, final String errorAction) {
        // Argument order differs between the two layers: this method takes pageNumber before
        // pageSize, while the service takes gameType, priceSort, pageSize, pageNumber, so the call
        // reorders them, and gameType is posted under the key gameId. For example pageNumber 2,
        // pageSize 20, gameType "5" and priceSort 1 post gameId=5, priceSort=1, pageSize=20,
        // pageNumber=2.
        execute(service.listMainBuyerGoods(gameType, priceSort
                , pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse goodsListParse) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, goodsListParse);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取全平台区独家门所有交易
     */
    public void fetchAllTransactions(final Object target, int pageNumber, int pageSize, final String successAction, final String errorAction) {
        // Paging values here need not be final because the anonymous callback never reads them;
        // they go to the service as pageSize, then pageNumber.
        execute(service.listAllTransactions(pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse listModel) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, listModel);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取收藏/浏览记录
     *
     * @param likedType 类型
     */
    public void fetchBuyerLikedGoods(final Object target, final int pageNumber, final int pageSize, final int likedType, final String successAction, final String errorAction) {
        // Favourites and browsing history share one endpoint; likedType is posted unchanged as the
        // likedType field, followed by pageSize and pageNumber.
        execute(service.listBuyerLikedGoods(likedType, pageSize
                , pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse bean) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, bean);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取卖家其他商品
     *
     * @param sellerId    卖家id
     * @param goodsStatus 其他商品的交易状态
     */
    public void fetchSellerOtherGoods(final Object target, final int pageNumber, final int pageSize,
                                      final String sellerId, final int goodsStatus,
                                      final String successAction, final String errorAction) {
        // Lists a seller's other goods filtered by goodsStatus; sellerId is posted as a string
        // field ahead of the paging fields.
        execute(service.listSellerOtherGoods(sellerId, goodsStatus, pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse listModel) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, listModel);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取买家订单列表
     *
     * @param orderStatus 订单状态
     */
    public void fetchBuyerOrders(final Object target, final int pageNumber, final int pageSize, final int orderStatus, final String successAction, final String errorAction) {
        // Buyer orders filtered by an integer orderStatus; fetchOrderList instead posts
        // orderStatus as a string to a different endpoint.
        execute(service.listBuyerOrders(orderStatus, pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse listModel) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, listModel);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取订单列表
     *
     * @param orderStatus 订单状态
     */
    public void fetchOrderList(final Object target, final int pageNumber, final int pageSize, final String orderStatus, final String successAction, final String errorAction) {
        // orderStatus is a String here and is posted as the orderStatus field without conversion,
        // followed by pageSize and pageNumber.
        execute(service.listOrders(orderStatus, pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse goodsListParse) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, goodsListParse);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 商品管理-卖家在售/下架商品
     *
     * @param action 商品列表类型
     */
    public void manageCommodities(final Object target, final int pageNumber, final int pageSize, final String action, final String successAction, final String errorAction) {
        // Seller goods management: action is posted as the action field, and the result is the
        // same paged GoodsListParse type used by the other list requests.
        execute(service.manageCommodities(action, pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse listParse) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, listParse);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 搜索小号
     */
    public void searchTrumpet(final Object target, String gameType, final String successAction, final String errorAction) {
        // gameType is posted under the key gameId, as in fetchMainBuyerGoods, and the
        // SaleSmallAccountParse result is forwarded whole.
        execute(service.searchTrumpet(gameType), new BaseCallback<SaleSmallAccountParse>() {
            @Override
            public void onSuccess(SaleSmallAccountParse model) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, model);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 根据商品id获取商品信息
     */
    public void fetchGoodsDetail(final Object target, String goodsId, final String successAction, final String errorAction) {
        // Goods detail by goodsId; fetchSellerGoodsDetail and fetchOrderDetail return the same
        // GoodsInfo type from different endpoints.
        execute(service.getGoodsDetail(goodsId), new BaseCallback<GoodsInfo>() {
            @Override
            public void onSuccess(GoodsInfo bean) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, bean);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 操作收藏/取消收藏
     */
    public void toggleCollection(final Object target, final String goodsId, final String successAction, final String errorAction) {
        execute(service.toggleCollection(goodsId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel list) {
                // Success carries no payload: only target is passed on, so the returned BaseModel
                // and any new collection state do not reach the handler.
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }


    /**
     * 操作商品删除
     */
    public void deleteGoods(final Object target, String goodsId, final String successAction, final String errorAction) {
        execute(service.deleteGoods(goodsId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel list) {
                // Deletion success is signalled without data, like the other BaseModel requests in
                // this class.
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }


    /**
     * 搜索用户信息
     */
    public void searchUser(final Object target, String userID, final String successAction, final String errorAction) {
        // The id is posted under the key outUserId, and the endpoint sits under /app/search rather
        // than /app/gameFour like the other requests.
        execute(service.searchUser(userID), new BaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, userInfo);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取卖家商品详情
     */
    public void fetchSellerGoodsDetail(final Object target, String goodsId, final String successAction, final String errorAction) {
        // Seller view of goods detail, forwarded as GoodsInfo.
        execute(service.getSellerGoodsDetail(goodsId), new BaseCallback<GoodsInfo>() {
            @Override
            public void onSuccess(GoodsInfo goodsInfo) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, goodsInfo);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 卖家更新商品信息
     */
    public void updateGoods(final Object target, String goodsId, final String successAction, final String errorAction) {
        // Posts only goodsId to updateGoods, with no other goods fields; the response is parsed as
        // GoodsInfo and forwarded.
        execute(service.updateGoods(goodsId), new BaseCallback<GoodsInfo>() {
            @Override
            public void onSuccess(GoodsInfo goodsInfo) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, goodsInfo);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 移除浏览记录/收藏记录
     *
     * @param type        类型
     * @param goodsIdList 删除数据
     */
    public void removeInterestedGoods(final Object target, int type, String goodsIdList, final String successAction, final String errorAction) {
        // goodsIdList travels as one string field, so several ids must already be combined into
        // that single string before calling; type is posted next to it, and success carries no
        // data.
        execute(service.removeInterestedGoods(type, goodsIdList), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 操作点赞
     *
     * @param goodsId 商品id
     */
    public void toggleLike(final Object target, String goodsId, final String successAction, final String errorAction) {
        // Like toggle for one goods id; success passes only target.
        execute(service.toggleLike(goodsId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 下单
     */
    public void placeOrder(final Object target, String goodsId, final String successAction, final String errorAction) {
        execute(service.placeOrder(goodsId), new BaseCallback<GoodsOrderModel>() {
            @Override
            public void onSuccess(GoodsOrderModel goodsOrderModel) {
                // Only the orderId field of GoodsOrderModel reaches the success handler, not the
                // whole model.
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, goodsOrderModel.orderId);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 获取订单详情
     */
    public void fetchOrderDetail(final Object target, String orderId, final String successAction, final String errorAction) {
        // An order detail is keyed by orderId but parsed into GoodsInfo, the same type as the
        // goods detail requests.
        execute(service.getOrderDetail(orderId), new BaseCallback<GoodsInfo>() {
            @Override
            public void onSuccess(GoodsInfo goodsInfo) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, goodsInfo);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 删除订单
     *
     * @param target        请求发起Target
     * @param orderId       订单ID
     * @param successAction 请求成功Action
     * @param errorAction   请求失败Action
     */
    public void deleteOrder(final Object target, String orderId, final String successAction, final String errorAction) {
        // Deletes an order by id; as with the other BaseModel responses here, success passes only
        // target.
        execute(service.deleteOrder(orderId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel model) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * 交易相关接口
     */
    public interface TransactionService {
        /**
         * 买号人首页/获取头部(收藏，浏览记录,订单,个人信息）
         **/
        @POST("/app/gameFour/getHeadBuyerInfo")
        Call<TransBuyHeaderModel> getHeadBuyerInfo();

        /**
         * 首页-获取游戏索引
         **/
        @POST("/app/gameFour/getAllGame")
        Call<GameIndexListParse> listAllGames();

        /**
         * 首页-获取热门游戏游戏列表
         **/
        @POST("/app/gameFour/getGoodsByPlayedGame")
        Call<GameListParse> listGamesByPlayed();

        /**
         * 首页-获取游戏索引
         **/
        @POST("/app/gameFour/playgame4")
        Call<GameIndexListParse> listPlayingGames();

        /**
         * 我要卖号-发布入口
         */
        @POST("/app/gameFour/merchants")
        Call<TransSellModel> listMerchants();

        /**
         * 获取买号人首页数据
         *
         * @param gameType  游戏id
         * @param priceSort 价格排序
         */
        @POST("/app/gameFour/getMainBuyerInfo")
        @FormUrlEncoded
        Call<GoodsListParse> listMainBuyerGoods(@Field("gameId") String gameType, @Field("priceSort") int priceSort, @Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 获取全平台区独家门所有交易
         */
        @POST("/app/gameFour/getAllTransaction")
        @FormUrlEncoded
        Call<GoodsListParse> listAllTransactions(@Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 获取收藏/浏览记录
         *
         * @param likedType  类型
         * @param pageNumber 分页参数 页码值
         */
        @POST("/app/gameFour/getBuyerLikedGoodsList")
        @FormUrlEncoded
        Call<GoodsListParse> listBuyerLikedGoods(@Field("likedType") int likedType, @Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 获取卖家其他商品
         *
         * @param sellerId    卖家id
         * @param goodsStatus 其他商品的交易状态
         */
        @FormUrlEncoded
        @POST("/app/gameFour/getSellerOtherGoods")
        Call<GoodsListParse> listSellerOtherGoods(@Field("sellerId") String sellerId, @Field("goodsStatus") int goodsStatus, @Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 操作收藏/取消收藏
         */
        @POST("/app/gameFour/operateCollection")
        @FormUrlEncoded
        Call<BaseModel> toggleCollection(@Field("goodsId") String goodsId);

        /**
         * 获取买家订单列表
         *
         * @param orderStatus 订单状态
         */
        @POST("/app/gameFour/getBuyerOrderList")
        @FormUrlEncoded
        Call<GoodsListParse> listBuyerOrders(@Field("orderStatus") int orderStatus, @Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 获取订单列表
         *
         * @param orderStatus 订单状态
         */
        @POST("/app/gameFour/getOrderList")
        @FormUrlEncoded
        Call<GoodsListParse> listOrders(@Field("orderStatus") String orderStatus, @Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 商品管理-卖家在售/下架商品
         *
         * @param action 商品列表类型
         */
        @POST("/app/gameFour/commodityManagement")
        @FormUrlEncoded
        Call<GoodsListParse> manageCommodities(@Field("action") String action, @Field("pageSize") int pageSize, @Field("pageNumber") int pageNumber);

        /**
         * 搜索小号
         */
        @POST("/app/gameFour/searchTrumpet")
        @FormUrlEncoded
        Call<SaleSmallAccountParse> searchTrumpet(@Field("gameId") String gameId);

        /**
         * 根据商品id获取商品信息
         */
        @POST("/app/gameFour/getGoodsDetail")
        @FormUrlEncoded
        Call<GoodsInfo> getGoodsDetail(@Field("goodsId") String goodsId);

        /**
         * 删除商品
         */
        @POST("/app/gameFour/deleteGoods")
        @FormUrlEncoded
        Call<BaseModel> deleteGoods(@Field("goodsId") String goodsId);

        /**
         * 搜索用户信息
         */
        @POST("/app/search/searchUser")
        @FormUrlEncoded
        Call<UserInfo> searchUser(@Field("outUserId") String outUserId);

        /**
         * 获取卖家商品详情
         */
        @POST("/app/gameFour/getSellerGoodsDetail")
        @FormUrlEncoded
        Call<GoodsInfo> getSellerGoodsDetail(@Field("goodsId") String goodsId);

        /**
         * 卖家更新商品信息
         */
        @POST("/app/gameFour/updateGoods")
        @FormUrlEncoded
        Call<GoodsInfo> updateGoods(@Field("goodsId") String goodsId);

        /**
         * 移除浏览记录/收藏记录
         *
         * @param type        类型
         * @param goodsIdList 删除数据
         */
        @POST("/app/gameFour/deleteInterestedGoods")
        @FormUrlEncoded
        Call<BaseModel> removeInterestedGoods(@Field("type") int type, @Field("goodsIdList") String goodsIdList);

        /**
         * 操作点赞
         *
         * @param goodsId 商品id
         */
        @POST("/app/gameFour/operateLike")
        @FormUrlEncoded
        Call<BaseModel> toggleLike(@Field("goodsId") String goodsId);

        /**
         * 下单
         */
        @POST("/app/gameFour/placeInternalOrder")
        @FormUrlEncoded
        Call<GoodsOrderModel> placeOrder(@Field("goodsId") String goodsId);

        /**
         * 获取订单详情
         */
        @POST("/app/gameFour/getOrderDetail")
        @FormUrlEncoded
        Call<GoodsInfo> getOrderDetail(@Field("orderId") String orderId);

        /**
         * 删除订单
         *
         * @param orderId 订单ID
         */
        @POST("/app/gameFour/deleteOrder")
        @FormUrlEncoded
        Call<BaseModel> deleteOrder(@Field("orderId") String orderId);
    }
}
