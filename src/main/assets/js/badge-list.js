// Lists badges in the page: Communicator.BadgeListView.start(skinId, badges), where each badge is
// {type, level, title, description, imageUrl} as the team-challenge service sends it.
var Communicator = Communicator || {};

Communicator.BadgeListView = {
    start: function (skinId, badges) {
        var list = document.createElement('ul');
        list.className = 'badge-list skin-' + skinId;
        badges.forEach(function (badge) {
            var item = document.createElement('li');
            var image = document.createElement('img');
            image.src = badge.imageUrl;
            image.alt = badge.title;
            var title = document.createElement('h3');
            title.textContent = badge.title;
            var description = document.createElement('p');
            description.textContent = badge.description;
            var status = document.createElement('p');
            status.textContent = badge.level > 0 ? 'Earned' : 'Not yet earned';
            item.className = badge.level > 0 ? 'earned' : 'not-earned';
            item.appendChild(image);
            item.appendChild(title);
            item.appendChild(description);
            item.appendChild(status);
            list.appendChild(item);
        });
        document.body.appendChild(list);
    }
};
