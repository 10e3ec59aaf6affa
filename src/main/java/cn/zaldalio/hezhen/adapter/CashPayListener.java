/*
 * When its request answers, the response data is ignored. The adapter then loads the carte's
 * amounts, using the owner, room, people and calculation mode taken from the CarteInfoRequest.
 */
package cn.zaldalio.hezhen.adapter;

import java.util.List;

import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;

class CashPayListener implements OnPushDataListener {
	final OrderHistoryAdapter page;
	private final InfoRecord carte;
	private final CarteInfoRequest info;

	CashPayListener(OrderHistoryAdapter orderHistoryAdapter,
	        InfoRecord carte, CarteInfoRequest queryCarteInfo) {
	    page = orderHistoryAdapter;
	    this.carte=carte;
	    info = queryCarteInfo;
	}

	@Override
	public void onPushDataEvent(List datas) {
		
		page.loadCarteAmount(carte, info.getOwnerId(), info.getRoom(),
				info.getPeople(), info.getCalMode());
	}
}
