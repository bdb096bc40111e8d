package io.wellanor.wellanorSdk;

import retrofit.Response;

/**
 * An object representing a paginated subset of some data.
 *
 * @param <T>   the type of data this object holds
 */
public class PaginatedResponse<T> {
    private T mResult;
    private Pagination mPagination;

    public PaginatedResponse(T result, Pagination pagination) {
        mResult = result;
        mPagination = pagination;
    }

    /**
     * The result is the response body, which Retrofit leaves null for an unsuccessful response.
     * Pagination is read from the same response.
     */
    public PaginatedResponse(Response<T> response) {
        mResult = response.body();
        mPagination = new Pagination(response);
    }

    /**
     * The result data of this subset.
     * Null if there is no result data.
     *
     * @return  the result data or null
     */
    public T getResult() {
        return mResult;
    }

    /**
     * The pagination information related to this data subset.
     *
     * @return  the pagination information
     */
    public Pagination getPagination() {
        return mPagination;
    }

    /**
     * For a result produced apart from the response body. Only the pagination is taken from the
     * response.
     */
    public PaginatedResponse(Response response, T result) {
        mResult = result;
        mPagination = new Pagination(response);
    }
}
